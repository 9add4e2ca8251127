/*
 * Callback contract for background tasks that return a single route result.
 */
package com.syrinex.helpers;

public interface AsyncSimpleResponse extends AsyncResponse {
    void processFinish(Object route);
}

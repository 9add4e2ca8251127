/*
 * Callback contract for background tasks that return a route together with locations.
 */
package com.syrinex.helpers;

public interface AsyncMultipleResponse extends AsyncResponse {
    void processFinish(Object route, Object locations);
    void processFinish(Object route, Object locations, boolean isNearestRoute);
}

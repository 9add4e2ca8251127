/*
 * Receives a JSON request's outcome: an error code and message, or the parsed object.
 */
package com.syrinex.connection;

import org.json.JSONObject;

public interface JsonResponseHandler {

	public void requestEndedWithError(int errorCode, String errorMessage);
	public void requestCompleted(JSONObject response);
}

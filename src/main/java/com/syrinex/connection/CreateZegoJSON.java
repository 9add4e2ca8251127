/*
 * Builds the Zego login request as a JSONObject holding the credentials plus fixed os, vos,
 * push_id and vv values, and returns null if a JSONException is caught.
 */
package com.syrinex.connection;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateZegoJSON {

	public static JSONObject getLoginZego(String login, String password) {
		JSONObject result = null;
		try {
			result = new JSONObject();
			result.put("uname", login);
			result.put("pwd", password);
			result.put("os", 2);
			result.put("vos", 0);
			result.put("push_id", "");
			result.put("vv", "");
			
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}	
}

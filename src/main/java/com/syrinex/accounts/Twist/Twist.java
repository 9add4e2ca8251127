/*
 * Keeps a login, a password and a login flag, and saves the object as JSON in the private
 * SharedPreferences file "SyriNex" under the key "TwistData". With no contract data, saveMe has no
 * precondition beyond a usable context. loadMe rebuilds an instance from the same key.
 */
package com.syrinex.accounts.Twist;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class Twist {

	private String login;
	private String password;
	private boolean isUserLogin;
	
	public Twist() {
		this.isUserLogin = false;
	}
	
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void saveMe(Context c) {
		SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		String json;
		Gson gson = new Gson();
		json = gson.toJson(this); 
		ed.putString("TwistData", json);
		// commit writes synchronously before returning, so a loadMe right after sees the new data.
		ed.commit();
	}
	
	public static Twist loadMe(Context c) {
		SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// With the empty default, fromJson returns null before the first save, so callers must
		// handle a null result.
		String json = mPrefs.getString("TwistData", "");
		return  gson.fromJson(json, Twist.class);
	}

	public boolean isUserLogin() {
		return isUserLogin;
	}

	public void setUserLogin(boolean isUserLogin) {
		this.isUserLogin = isUserLogin;
	}
}

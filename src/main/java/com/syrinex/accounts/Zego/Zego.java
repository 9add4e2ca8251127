/*
 * Keeps a login, a password, a user ID and a login flag, and saves them as JSON under "ZegoData"
 * in the private "SyriNex" preferences. After writing, saveMe also passes the login and password
 * to the application's service connection, tagged with the service ID looked up for "Zego" and
 * with the account connection's logged-in state. loadMe returns null both for a null context and
 * when nothing has been saved.
 */
package com.syrinex.accounts.Zego;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrinex.Application;
import com.google.gson.Gson;

import java.io.Serializable;

public class Zego implements Serializable {

	private String login;
	private String password;
	private boolean isUserLogin;
	private String userID;
	
	public Zego() {
		this.isUserLogin = false;
	}
	
	public boolean isUserLogin() {
		return isUserLogin;
	}

	public void setUserLogin(boolean isUserLogin) {
		this.isUserLogin = isUserLogin;
	}

	public void saveMe(Context c) {
		SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		String json;
		Gson gson = new Gson();
		json = gson.toJson(this); 
		ed.putString("ZegoData", json);
		ed.commit();
		// Runs only after the commit, so the preference write has already finished even if this
		// call throws.
		Application.getInstance().getServiceConnection().setServiceLoginInfo(Application.getInstance().getServiceConnection().getServiceId("Zego"),
				login,password,Application.getInstance().getAccountConnection().isLogged());
	}
	
	public static Zego loadMe(Context c) {
		if (c != null) {
			SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
			Gson gson = new Gson();
			// With the empty default, fromJson returns null when no data has been stored yet.
			String json = mPrefs.getString("ZegoData", "");
			return  gson.fromJson(json, Zego.class);
		} else {
			return null;
		}
	}
	
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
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
}

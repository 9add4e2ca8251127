/*
 * Holds one Car2Go account's id, label and login flag, and keeps them in the private SyriNex
 * preferences as a Gson JSON string under Car2GoData. saveMe serialises every field, registers the
 * account id with the service connection, then commits. loadMe rebuilds an instance from that
 * string.
 */
package com.syrinex.accounts.Car2Go;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrinex.Application;
import com.syrinex.R;
import com.google.gson.Gson;

/**
 * Car2Go account details, saved as JSON under Car2GoData in the shared SyriNex preferences.
 */
public class Car2Go
{
	// users data
	private String accountId="";
	private String label="";
	private boolean isUserLogin = false;
	
	public Car2Go(String accId, String lab)
	{
		accountId = accId;
		label = lab;
	}

	
	public void saveMe(Context c) 
	{
		SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed;
		ed = mPrefs.edit();
		Gson gson = new Gson();
		ed.putString("Car2GoData", gson.toJson(this));
		// Registers the account id with the undisclosed placeholder string and the current login
		// state; it runs before commit, so registration happens whether or not the write succeeds.
		Application.getInstance().getServiceConnection().setServiceLoginInfo(Application.getInstance().getServiceConnection().getServiceId("Enjoy"), accountId, Application.getInstance().getString(R.string.undisclosed), Application.getInstance().getAccountConnection().isLogged());
		ed.commit();
	}
	
	static public Car2Go loadMe(Context c)
	{
		SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// Returns null when nothing was saved, because the empty default string gives Gson no JSON
		// to read.
		return gson.fromJson(mPrefs.getString("Car2GoData", ""), Car2Go.class);
	}
	
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}


	public boolean isUserLogin() {
		return isUserLogin;
	}


	public void setUserLogin(boolean isUserLogin) {
		this.isUserLogin = isUserLogin;
	}
	
	
	
}

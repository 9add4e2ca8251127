/*
 * Holds one account's credentials, a ticket ID, contract data and a login flag, and saves the
 * whole object as JSON in the private SharedPreferences file "SyriNex" under the key
 * "GuidamiData". saveMe first copies the first contract's ID into contractId, so setContractData
 * must already hold a non-empty array. loadMe reads the same key back into a new instance.
 * GuidamiStatus also carries an instance as its userData.
 */
package com.syrinex.accounts.Guidami;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class Guidami {
	private String login;
	private String password;
	private String contractId;
	private String tickedId;
	private boolean isUserLogin;
	/**
	 * Only element 0 is ever read; Gson writes the whole array into the saved JSON along with the
	 * other fields.
	 */
	private GuidamiContractData[] contractData;
	
	/**
	 * New instances start logged out; instances built by loadMe take isUserLogin from the stored
	 * JSON instead.
	 */
	public Guidami() {
		this.isUserLogin = false;
	}
	
	public boolean isUserLogin() {
		return isUserLogin;
	}

	public void setUserLogin(boolean isUserLogin) {
		this.isUserLogin = isUserLogin;
	}

	public void saveMe(Context c) {
		// Throws if contractData is null or empty; the copied ID becomes part of the JSON written
		// below.
		this.contractId = this.contractData[0].getContractID();
		
		SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		String json;
		Gson gson = new Gson();
		json = gson.toJson(this); 
		ed.putString("GuidamiData", json);
		// commit writes synchronously before returning, so a loadMe right after sees the new data.
		ed.commit();
	}
	
	public static Guidami loadMe(Context c) {
		SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// With the empty default, fromJson returns null when nothing has been saved yet, so
		// callers must handle a null result.
		String json = mPrefs.getString("GuidamiData", "");
		return  gson.fromJson(json, Guidami.class);
	}
	
	public void setContractData(GuidamiContractData[] contractData) {
		this.contractData = contractData;
	}
	
	public String getTickedId() {
		return tickedId;
	}
	public void setTickedId(String tickedId) {
		this.tickedId = tickedId;
	}
	public String getContractId() {
		return contractId;
	}
	public void setContractId(String contractId) {
		this.contractId = contractId;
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

/*
 * Holds one account's credentials, a ticket ID, contract data and a login flag, and saves the
 * whole object as JSON in the private SharedPreferences file "SyriNex" under the key "RomaData".
 * saveMe first copies the first contract's ID into contractId, so setContractData must already
 * hold a non-empty array. loadMe reads the same key back into a new instance. RomaStatus also
 * carries an instance as its userData.
 */
package com.syrinex.accounts.Roma;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class Roma {
	private String login;
	private String password;
	private String contractId;
	private String tickedId;
	private boolean isUserLogin;
	/**
	 * Only element 0 is ever read; Gson writes the whole array into the saved JSON along with the
	 * other fields.
	 */
	private RomaContractData[] contractData;
	
	/**
	 * New instances start logged out; instances built by loadMe take isUserLogin from the stored
	 * JSON instead.
	 */
	public Roma() {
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
		ed.putString("RomaData", json);
		// commit writes synchronously before returning, so a loadMe right after sees the new data.
		ed.commit();
	}
	
	public static Roma loadMe(Context c) {
		SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// With the empty default, fromJson returns null when nothing has been saved yet, so
		// callers must handle a null result.
		String json = mPrefs.getString("RomaData", "");
		return  gson.fromJson(json, Roma.class);
	}
	
	public void setContractData(RomaContractData[] contractData) {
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

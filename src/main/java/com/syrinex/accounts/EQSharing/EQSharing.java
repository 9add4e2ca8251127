package com.syrinex.accounts.EQSharing;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * EQSharing account state, saved as JSON under EQSharingData in the shared SyriNex preferences.
 */
public class EQSharing {
	 private	String login;
	 // not saved: nothing reads it back from the stored account
	 private	transient String password;
     private	String tickedId;
     private EQSharingContractData contractData[]; 
     private 	String contractId;
     private boolean isUserLogin = false;

	 public EQSharing()
	 {

	 }

	 
	 public boolean isUserLogin() {
		return isUserLogin;
	}


	public void setUserLogin(boolean isUserLogin) {
		this.isUserLogin = isUserLogin;
	}


	/**
	 * contractData must be set and non-empty. Only the first contract's ID is copied into
	 * contractId.
	 */
	public void saveMe(Context c)
	 {
		contractId = this.contractData[0].getContractID();
	    SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed;
		ed = mPrefs.edit();
		Gson gson = new Gson();
		// The whole object but the password is stored, contractData array included, since Gson
		// writes every non-transient field.
		ed.putString("EQSharingData", gson.toJson(this));
		ed.commit();
	 }
	 
	 /**
	  * Returns null when nothing was saved yet, because Gson yields null for an empty string.
	  */
	 static public EQSharing loadMe(Context c)
	 {
	    SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		return  gson.fromJson(mPrefs.getString("EQSharingData", ""), EQSharing.class);
	 }

	public void setContractData(EQSharingContractData contractData[]) {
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

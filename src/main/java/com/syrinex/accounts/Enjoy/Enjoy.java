/*
 * Holds an Enjoy account's login, password, ticket id, contracts, chosen contract id and login
 * flag, and stores them in the private SyriNex preferences as Gson JSON under EnjoyData. saveMe
 * copies the first contract's id into contractId, writes and commits, then registers the login and
 * password with the service connection. loadMe reads the stored JSON back.
 */
package com.syrinex.accounts.Enjoy;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrinex.Application;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Enjoy account state, saved as JSON under EnjoyData in the shared SyriNex preferences.
 */
public class Enjoy implements Serializable{
	 private	String login;
	 private	String password;
     private	String tickedId;
     private EnjoyContractData contractData[]; 
     private 	String contractId;
     private boolean isUserLogin = false;

	 public Enjoy()
	 {

	 }

	 
	 public boolean isUserLogin() {
		return isUserLogin;
	}


	public void setUserLogin(boolean isUserLogin) {
		this.isUserLogin = isUserLogin;
	}


	public void saveMe(Context c)
	 {
		// Needs contractData set with at least one element; a null or empty array throws here,
		// before anything is written.
		contractId = this.contractData[0].getContractID();
	    SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed;
		ed = mPrefs.edit();
		Gson gson = new Gson();
		ed.putString("EnjoyData", gson.toJson(this));
		ed.commit();
		Application.getInstance().getServiceConnection().setServiceLoginInfo(Application.getInstance().getServiceConnection().getServiceId("Enjoy"), login, password, Application.getInstance().getAccountConnection().isLogged());
	 }
	 
	 static public Enjoy loadMe(Context c)
	 {
		 Enjoy enjoy = null;
		if (c != null) {
			SharedPreferences mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
			Gson gson = new Gson();
			// Yields null when nothing was saved, since the empty default string gives Gson no
			// JSON.
			enjoy = gson.fromJson(mPrefs.getString("EnjoyData", ""), Enjoy.class);
		}
		return enjoy;
	 }

	public void setContractData(EnjoyContractData contractData[]) {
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

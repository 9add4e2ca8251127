/*
 * Holds a user-profile response as plain strings, plus a nested status object with a code and a
 * message that the getters below read.
 */
package com.syrinex.accounts.Zego;

import java.io.Serializable;

public class ZegoData implements Serializable {
	private String user_status;
	private String is_driver;
	private String driver_status;
	private String privacy;
	private String username;
	private String ban_pending;
	private String ban_expiry_date;
	private String commercial;
	private String commercial_third;
	private String facebook_id;
	private String has_payment_info;
	private String user_id;
	
	
	public boolean getStatus() {		
		// True for any status other than the string "0"; throws if response_status or its status
		// is null.
		return !response_status.status.equals("0") ;
	}
	
	public String getStatusMessage() {		
		return response_status.msg;
	}
	
	public String getUserID() {
		return user_id;
	}
	
	private ZegoDataStatus response_status;
	private String dtoken;
	
	/**
	 * A non-static inner class; the outer getters read its private fields directly.
	 */
	public class ZegoDataStatus implements Serializable {
		private String status;
		private String msg;
	}
}

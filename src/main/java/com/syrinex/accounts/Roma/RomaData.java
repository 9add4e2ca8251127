/*
 * Wraps one service response: a status object read from the JSON key "return", a separate fault
 * status of the same type, and a boolean flag.
 */
package com.syrinex.accounts.Roma;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RomaData implements Serializable  {
	/**
	 * The annotation maps the JSON key "return", which is a Java keyword and can't be a field
	 * name, onto returnData.
	 */
	@SerializedName("return")
	private RomaStatus returnData;
	
	private boolean statusFlag;
	private RomaStatus fault;
	
	public RomaStatus getReturnData() {
		return returnData;
	}
	public void setReturnData(RomaStatus returnData) {
		this.returnData = returnData;
	}
	public boolean isStatusFlag() {
		return statusFlag;
	}
	public void setStatusFlag(boolean statusFlag) {
		this.statusFlag = statusFlag;
	}
	public RomaStatus getFault() {
		return fault;
	}
	public void setFault(RomaStatus fault) {
		this.fault = fault;
	}
}

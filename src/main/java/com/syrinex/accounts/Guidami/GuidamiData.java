/*
 * Wraps one service response: a status object read from the JSON key "return", a separate fault
 * status of the same type, and a boolean flag.
 */
package com.syrinex.accounts.Guidami;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GuidamiData implements Serializable  {
	/**
	 * The annotation maps the JSON key "return", which is a Java keyword and can't be a field
	 * name, onto returnData.
	 */
	@SerializedName("return")
	private GuidamiStatus returnData;
	
	private boolean statusFlag;
	private GuidamiStatus fault;
	
	public GuidamiStatus getReturnData() {
		return returnData;
	}
	public void setReturnData(GuidamiStatus returnData) {
		this.returnData = returnData;
	}
	public boolean isStatusFlag() {
		return statusFlag;
	}
	public void setStatusFlag(boolean statusFlag) {
		this.statusFlag = statusFlag;
	}
	public GuidamiStatus getFault() {
		return fault;
	}
	public void setFault(GuidamiStatus fault) {
		this.fault = fault;
	}
}

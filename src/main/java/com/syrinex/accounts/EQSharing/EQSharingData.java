/*
 * Wraps an EQSharing service reply: a result status, a fault status and a flag, each a plain
 * Serializable field with accessors.
 */
package com.syrinex.accounts.EQSharing;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EQSharingData implements Serializable 
{
	
	/**
	 * Maps the JSON key return, which is a Java keyword, onto returnData.
	 */
	@SerializedName("return")
	private EQSharingStatus returnData;
	private EQSharingStatus fault;
	private boolean statusFlag;
	
	public EQSharingStatus getReturnData() {
		return returnData;
	}
	public void setReturnData(EQSharingStatus returnData) {
		this.returnData = returnData;
	}
	public boolean isStatusFlag() {
		return statusFlag;
	}
	public void setStatusFlag(boolean statusFlag) {
		this.statusFlag = statusFlag;
	}
	public EQSharingStatus getFault() {
		return fault;
	}
	public void setFault(EQSharingStatus fault) {
		this.fault = fault;
	}
	
}

/*
 * Wraps an Enjoy service reply: a result status, a fault status and a flag, each a plain field
 * with accessors.
 */
package com.syrinex.accounts.Enjoy;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EnjoyData implements Serializable 
{
	
	/**
	 * Maps the JSON key return, which is a Java keyword, onto returnData.
	 */
	@SerializedName("return")
	private EnjoyStatus returnData;
	private EnjoyStatus fault;
	private boolean statusFlag;
	
	public EnjoyStatus getReturnData() {
		return returnData;
	}
	public void setReturnData(EnjoyStatus returnData) {
		this.returnData = returnData;
	}
	public boolean isStatusFlag() {
		return statusFlag;
	}
	public void setStatusFlag(boolean statusFlag) {
		this.statusFlag = statusFlag;
	}
	public EnjoyStatus getFault() {
		return fault;
	}
	public void setFault(EnjoyStatus fault) {
		this.fault = fault;
	}
	
}

/*
 * Wraps a single contract id; Gson maps it by the field name contractId.
 */
package com.syrinex.accounts.Enjoy;

public class EnjoyContractData  {

	private	String contractId;

	public String getContractID() {
		return contractId;
	}

	public void setContractID(String contractID) {
		this.contractId = contractID;
	}

}

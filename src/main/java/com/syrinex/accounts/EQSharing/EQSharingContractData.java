/*
 * Wraps a single contract id; Gson maps it by the field name contractId.
 */
package com.syrinex.accounts.EQSharing;

public class EQSharingContractData  {

	private	String contractId;

	public String getContractID() {
		return contractId;
	}

	public void setContractID(String contractID) {
		this.contractId = contractID;
	}

}

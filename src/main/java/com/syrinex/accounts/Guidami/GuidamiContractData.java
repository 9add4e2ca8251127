/*
 * Holds a single contract ID; Guidami.saveMe reads it from the first array element.
 */
package com.syrinex.accounts.Guidami;

public class GuidamiContractData {
	private String contractId;

	public String getContractID() {
		return contractId;
	}

	public void setContractID(String contractID) {
		this.contractId = contractID;
	}
}

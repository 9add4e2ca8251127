/*
 * Holds a single contract ID; Roma.saveMe reads it from the first array element.
 */
package com.syrinex.accounts.Roma;

public class RomaContractData {
	private String contractId;

	public String getContractID() {
		return contractId;
	}

	public void setContractID(String contractID) {
		this.contractId = contractID;
	}
}

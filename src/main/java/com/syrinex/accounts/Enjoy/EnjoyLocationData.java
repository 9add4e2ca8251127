package com.syrinex.accounts.Enjoy;

import java.io.Serializable;

/**
 * Where a reserved Enjoy car stands, from a history reply.
 */
public class EnjoyLocationData implements Serializable {

	private double latitude;
	private double longitude;
	private String address;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}
}

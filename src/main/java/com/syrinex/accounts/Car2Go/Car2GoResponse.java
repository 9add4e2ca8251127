package com.syrinex.accounts.Car2Go;

import java.io.Serializable;

/**
 * The returnValue of a Car2Go reply: code 0 means success.
 */
public class Car2GoResponse implements Serializable {

	private int code;
	private String description;

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}

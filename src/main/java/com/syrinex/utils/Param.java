package com.syrinex.utils;

/**
 * One request parameter of {@link AsyncTask}: sent as key=value (the value URL-encoded).
 */
public class Param {
	public final String key;
	public final String value;

	public Param(String key, String value) {
		this.key = key;
		this.value = value;
	}
}

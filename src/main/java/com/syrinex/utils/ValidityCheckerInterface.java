/*
 * Declares a single check that decides whether a string value is acceptable.
 */
package com.syrinex.utils;

public interface ValidityCheckerInterface {
	public boolean checkValidity(String value);
}

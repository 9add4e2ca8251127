package com.syrinex.providers_info;

import java.math.BigDecimal;

/**
 * A percentage 0-100, e.g. a car's fuel level.
 */
public class Percent {
	private final int value;

	public Percent(int value) {
		this.value = value;
	}

	public int asIntValue() {
		return value;
	}

	/** The fraction 0..1: 42 gives 0.42. */
	public BigDecimal asBigDecimal() {
		return BigDecimal.valueOf(value).movePointLeft(2);
	}
}

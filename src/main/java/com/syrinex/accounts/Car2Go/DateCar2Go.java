package com.syrinex.accounts.Car2Go;

import java.io.Serializable;

public class DateCar2Go implements Serializable {

	private long timeInMillis;

	public long getTimeInMillis() {
		return timeInMillis;
	}
}

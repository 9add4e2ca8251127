/*
 * Pairs an array of bookings with a result object through plain accessors; booking stays null
 * until it is set.
 */
package com.syrinex.accounts.Car2Go;

import java.io.Serializable;

public class Car2GoData implements Serializable {

	private Car2GoBookingData [] booking;
	private Car2GoResponse returnValue;
	
	public Car2GoBookingData[] getBooking() {
		return booking;
	}
	public void setBooking(Car2GoBookingData[] booking) {
		this.booking = booking;
	}
	public Car2GoResponse getReturnValue() {
		return returnValue;
	}
	public void setReturnValue(Car2GoResponse returnValue) {
		this.returnValue = returnValue;
	}
	
}

/*
 * A Serializable record of one booking: the booked vehicle, a numeric booking id and the
 * reservation time, set and read through plain accessors.
 */
package com.syrinex.accounts.Car2Go;

import java.io.Serializable;

public class Car2GoBookingData implements Serializable {

	private Car2GoBookedCarInfo vehicle;
	/**
	 * A primitive int, so it reads 0 when never set.
	 */
	private int bookingId;
	private DateCar2Go reservationTime;
	
	public int getBookingId() {
		return bookingId;
	}
	public void setBookingId(int bookingId) {
		this.bookingId = bookingId;
	}
	public Car2GoBookedCarInfo getVehicle() {
		return vehicle;
	}
	public void setVehicle(Car2GoBookedCarInfo vehicle) {
		this.vehicle = vehicle;
	}
	public DateCar2Go getReservationTime() {
		return reservationTime;
	}
	public void setReservationTime(DateCar2Go reservationTime) {
		this.reservationTime = reservationTime;
	}
	
	
}

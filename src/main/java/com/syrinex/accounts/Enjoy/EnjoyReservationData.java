/*
 * Holds one reservation identifier as a string with a getter and setter.
 */
package com.syrinex.accounts.Enjoy;

public class EnjoyReservationData  {
	 private String reservationID;

	public String getReservationID() {
		return reservationID;
	}

	public void setReservationID(String reservationID) {
		this.reservationID = reservationID;
	}

}

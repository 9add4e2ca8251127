/*
 * Holds one reservation identifier as a string, read and set through its accessors.
 */
package com.syrinex.accounts.EQSharing;

public class EQSharingReservationData  {
	 private String reservationID;

	public String getReservationID() {
		return reservationID;
	}

	public void setReservationID(String reservationID) {
		this.reservationID = reservationID;
	}

}

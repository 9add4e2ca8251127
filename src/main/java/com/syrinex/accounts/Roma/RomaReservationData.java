/*
 * Carries one reservation ID, nested inside RomaStatus as its reservationData.
 */
package com.syrinex.accounts.Roma;

public class RomaReservationData {
	private String reservationID;

	public String getReservationID() {
		return reservationID;
	}
	public void setReservationID(String reservationID) {
		this.reservationID = reservationID;
	}
}

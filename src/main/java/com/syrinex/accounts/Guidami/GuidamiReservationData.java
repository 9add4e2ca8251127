/*
 * Carries one reservation ID, nested inside GuidamiStatus as its reservationData.
 */
package com.syrinex.accounts.Guidami;

public class GuidamiReservationData {
	private String reservationID;

	public String getReservationID() {
		return reservationID;
	}
	public void setReservationID(String reservationID) {
		this.reservationID = reservationID;
	}
}

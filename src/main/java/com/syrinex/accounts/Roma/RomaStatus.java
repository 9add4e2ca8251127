/*
 * Holds the content of one response status: a code and message, a ticket ID, an embedded Roma
 * account object, reservation data and an error message text. RomaData uses this type for both its
 * return part and its fault part, so either may fill any subset of these fields.
 */
package com.syrinex.accounts.Roma;

public class RomaStatus {
	private String statusCode;
	private String statusMessage;
	private String ticketID;
	/**
	 * A full Roma, so it can bring contract data whose first entry saveMe later copies into
	 * contractId.
	 */
	private Roma userData;
	private RomaReservationData reservationData;
	
	/* Error Message */ 
	private String localizedMessage;
	
	
	public String getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public String getTicketID() {
		return ticketID;
	}
	public void setTicketID(String ticketID) {
		this.ticketID = ticketID;
	}
	public Roma getUserData() {
		return userData;
	}
	public void setUserData(Roma userData) {
		this.userData = userData;
	}
	public RomaReservationData getReservationData() {
		return reservationData;
	}
	public void setReservationData(RomaReservationData reservationData) {
		this.reservationData = reservationData;
	}
	public String getLocalizedMessage() {
		return localizedMessage;
	}
	public void setLocalizedMessage(String localizedMessage) {
		this.localizedMessage = localizedMessage;
	}
}

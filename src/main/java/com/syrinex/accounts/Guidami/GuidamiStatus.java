/*
 * Holds the content of one response status: a code and message, a ticket ID, an embedded Guidami
 * account object, reservation data and an error message text. GuidamiData uses this type for both
 * its return part and its fault part, so either may fill any subset of these fields.
 */
package com.syrinex.accounts.Guidami;

public class GuidamiStatus {
	private String statusCode;
	private String statusMessage;
	private String ticketID;
	/**
	 * A full Guidami, so it can bring contract data whose first entry saveMe later copies into
	 * contractId.
	 */
	private Guidami userData;
	private GuidamiReservationData reservationData;
	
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
	public Guidami getUserData() {
		return userData;
	}
	public void setUserData(Guidami userData) {
		this.userData = userData;
	}
	public GuidamiReservationData getReservationData() {
		return reservationData;
	}
	public void setReservationData(GuidamiReservationData reservationData) {
		this.reservationData = reservationData;
	}
	public String getLocalizedMessage() {
		return localizedMessage;
	}
	public void setLocalizedMessage(String localizedMessage) {
		this.localizedMessage = localizedMessage;
	}
}

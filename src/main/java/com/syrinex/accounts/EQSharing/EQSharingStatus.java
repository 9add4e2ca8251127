/*
 * Carries the status of an EQSharing reply: code, message, ticket id and localized message, plus
 * optional user and reservation objects nested inside it. Fields are only stored and returned, and
 * any the reply omits stay null.
 */
package com.syrinex.accounts.EQSharing;

public class EQSharingStatus {
	 private String statusCode;
	 private String statusMessage;
	 private String ticketID;
	 /**
	  * A nested account object, so Gson can build an EQSharing straight from the reply.
	  */
	 private EQSharing      userData;
	 private EQSharingReservationData reservationData;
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
	public EQSharing getUserData() {
		return userData;
	}
	public void setUserData(EQSharing info) {
		this.userData = info;
	}
	public EQSharingReservationData getReservationData() {
		return reservationData;
	}
	public void setReservationData(EQSharingReservationData reservationData) {
		this.reservationData = reservationData;
	}
	public String getLocalizedMessage() {
		return localizedMessage;
	}
	public void setLocalizedMessage(String localizedMessage) {
		this.localizedMessage = localizedMessage;
	}
	
	
	
	
}

/*
 * Carries the status of an Enjoy reply: code, message, ticket id and localized message, plus an
 * optional account, a current reservation and a list of past reservations. Fields are only stored
 * and returned, and any the reply omits stay null.
 */
package com.syrinex.accounts.Enjoy;

public class EnjoyStatus {
	 private String statusCode;
	 private String statusMessage;
	 private String ticketID;
	 /**
	  * A nested account object, so Gson can build an Enjoy from the reply; its contractData must
	  * hold an entry before saveMe is called.
	  */
	 private Enjoy      userData;
	 private EnjoyReservationData reservationData;
	 private String localizedMessage;
	 /**
	  * Null, not empty, when the reply has no history.
	  */
	 private EnjoyReservationHistoryData[] reservationHistoryData;
	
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
	public Enjoy getUserData() {
		return userData;
	}
	public void setUserData(Enjoy info) {
		this.userData = info;
	}
	public EnjoyReservationData getReservationData() {
		return reservationData;
	}
	public void setReservationData(EnjoyReservationData reservationData) {
		this.reservationData = reservationData;
	}
	public String getLocalizedMessage() {
		return localizedMessage;
	}
	public void setLocalizedMessage(String localizedMessage) {
		this.localizedMessage = localizedMessage;
	}

	public EnjoyReservationHistoryData[] getReservationHistoryData() {
		return reservationHistoryData;
	}

	public void setReservationHistoryData(EnjoyReservationHistoryData[] reservationHistoryData) {
		this.reservationHistoryData = reservationHistoryData;
	}
}

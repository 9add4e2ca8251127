/*
 * Describes one past reservation: car name and plate, contract id, reservation id, start and end
 * dates, a location object and a numeric state. A plain Serializable record with accessors and no
 * logic of its own.
 */
package com.syrinex.accounts.Enjoy;

import java.io.Serializable;

public class EnjoyReservationHistoryData implements Serializable {

	private String carName;
	private String contractID;
	/**
	 * A boxed Long, so a missing id stays null rather than 0; unboxing it without a check throws.
	 */
	private Long reservationID;
	/**
	 * Dates are kept as the raw strings received; nothing here parses them.
	 */
	private String reservationEndDate;
	private String reservationStartDate;
	private EnjoyLocationData locationData;
	/**
	 * A primitive int, so an absent state reads as 0.
	 */
	private int reservationStateId;
	private String carPlate;

	public String getCarPlate() {
		return carPlate;
	}

	public void setCarPlate(String carPlate) {
		this.carPlate = carPlate;
	}

	public String getReservationEndDate() {
		return reservationEndDate;
	}

	public void setReservationEndDate(String reservationEndDate) {
		this.reservationEndDate = reservationEndDate;
	}

	public EnjoyLocationData getLocationData() {
		return locationData;
	}

	public void setLocationData(EnjoyLocationData locationData) {
		this.locationData = locationData;
	}

	public int getReservationStateId() {
		return reservationStateId;
	}

	public void setReservationStateId(int reservationStateId) {
		this.reservationStateId = reservationStateId;
	}

	public Long getReservationID() {
		return reservationID;
	}

	public void setReservationID(Long reservationID) {
		this.reservationID = reservationID;
	}

	public String getReservationStartDate() {
		return reservationStartDate;
	}

	public void setReservationStartDate(String reservationStartDate) {
		this.reservationStartDate = reservationStartDate;
	}

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}

	public String getContractID() {
		return contractID;
	}

	public void setContractID(String contractID) {
		this.contractID = contractID;
	}

}

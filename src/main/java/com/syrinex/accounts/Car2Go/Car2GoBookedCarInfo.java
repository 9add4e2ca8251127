package com.syrinex.accounts.Car2Go;

import java.io.Serializable;

/**
 * The vehicle of a Car2Go booking. Fields map by name to the JSON keys.
 */
public class Car2GoBookedCarInfo implements Serializable {

	private String numberPlate;
	private String vin;
	private String address;
	private int fuel;
	private String interior;
	private String exterior;
	private Position position;

	public String getNumberPlate() {
		return numberPlate;
	}

	public String getVin() {
		return vin;
	}

	public String getAddress() {
		return address;
	}

	public int getFuel() {
		return fuel;
	}

	public String getInterior() {
		return interior;
	}

	public String getExterior() {
		return exterior;
	}

	public Position getPosition() {
		return position;
	}

	public static class Position implements Serializable {
		private double latitude;
		private double longitude;

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}
}

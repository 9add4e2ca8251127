package com.syrinex.accounts.Twist;

import java.io.Serializable;

/**
 * The user's current Twist booking; times in epoch milliseconds.
 */
public class Prenotazione implements Serializable {

	private String targa;
	private String modello;
	private String indirizzo;
	private double lat;
	private double lng;
	private int carburante;
	private long inizio;
	private long scadenza;

	public String getTarga() {
		return targa;
	}

	public String getModello() {
		return modello;
	}

	public String getIndirizzo() {
		return indirizzo;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public int getCarburante() {
		return carburante;
	}

	public long getInizio() {
		return inizio;
	}

	public long getScadenza() {
		return scadenza;
	}
}

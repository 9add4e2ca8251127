/*
 * Serializable holder for a single Prenotazione object, exposed through a plain getter and setter.
 */
package com.syrinex.accounts.Twist;

import java.io.Serializable;

public class Data implements Serializable  {
	private Prenotazione prenotazione;
	
	public Prenotazione getPrenotazione() {
		return prenotazione;
	}

	public void setPrenotazione(Prenotazione prenotazione) {
		this.prenotazione = prenotazione;
	}
}

/*
 * Counts running background jobs for one optional view: the first start shows it and the last end
 * hides it, notifying Observers at both changes. Synchronized methods keep the count right across
 * threads.
 */
package com.syrinex.utils;

import android.content.Context;
import android.view.View;

import java.util.Observable;

public class ProgressBar extends Observable {
	private final View view;
	private int waiting = 0;
	public ProgressBar(View view) {
		super();
		this.view = view;
	}
	public synchronized void backgroundStarted() {
		if(waiting == 0) {
			if(view != null)
				view.setVisibility(View.VISIBLE);
			setChanged();
			notifyObservers();
		}
		++waiting;
	}
	public synchronized void backgroundEnded() {
		--waiting;
		if(waiting == 0) {
			if(view != null)
				view.setVisibility(View.GONE);
			setChanged();
			notifyObservers();
		}
	}
	public Context getContext() {
		return view.getContext();
	}
	public synchronized boolean isWaiting() {
		return waiting > 0;
	}
}

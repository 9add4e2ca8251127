package com.syrinex.wheel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items are the text of getItemText, shown in the TextView
 * itemTextResource of the layout itemResource.
 */
public abstract class AbstractWheelTextAdapter {
	protected Context context;
	private int itemResourceId;
	private int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	protected void configureTextView(TextView view) {
		view.setTextColor(Color.DKGRAY);
		view.setGravity(Gravity.CENTER);
	}

	public View getItem(int index, View cachedView, ViewGroup parent) {
		return bind(cachedView, parent, getItemText(index));
	}

	/** A blank row, used above the first and below the last item. */
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		return bind(cachedView, parent, "");
	}

	private View bind(View view, ViewGroup parent, CharSequence text) {
		if (view == null)
			view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
		TextView textView = (TextView) view.findViewById(itemTextResourceId);
		textView.setText(text);
		configureTextView(textView);
		return view;
	}
}

package com.syrinex.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Non-scrolling list: one child per adapter item, rebuilt on every data change. The child at
 * each index is handed back to the adapter as its convertView.
 */
public class RichLinearLayout extends LinearLayout {
	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}

		@Override
		public void onInvalidated() {
			refresh();
		}
	};

	public RichLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		refresh();
	}

	private void refresh() {
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = getChildAt(i);
			View row = mAdapter.getView(i, old, this);
			if (row != old) {
				if (old != null)
					removeViewAt(i);
				addView(row, i);
			}
		}
		if (getChildCount() > count)
			removeViews(count, getChildCount() - count);
	}
}

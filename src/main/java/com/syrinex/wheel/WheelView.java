/*
 * Shows five text rows from an adapter as children of a vertical LinearLayout, with the current
 * item in the middle row, and rebuilds them whenever the current item changes. Drags become
 * whole-item moves through setCurrentItem, and taps become an item index for the click listeners.
 * Every change, stepped or immediate, goes through moveTo, which refreshes the rows and notifies
 * the change listeners. setViewAdapter must be called before items are set or the wheel is
 * dragged, since both read the adapter or its rows.
 */
package com.syrinex.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.syrinex.wheel.adapters.AbstractWheelTextAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * Vertical picker showing VISIBLE_ITEMS rows with the current item in the middle. Dragging
 * scrolls it item by item, a tap reports the tapped item to the clicking listeners.
 */
public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 5;
	private static final int STEP_DELAY = 50;

	private AbstractWheelTextAdapter mAdapter;
	private int mCurrentItem;
	private int mTargetItem;
	/**
	 * Drag distance not yet turned into whole items; reset to zero on each touch down.
	 */
	private float mScrolled;
	private final List<OnWheelChangedListener> mChangingListeners = new LinkedList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> mClickingListeners = new LinkedList<OnWheelClickedListener>();
	private final GestureDetector mGestureDetector;

	// Moves one item towards mTargetItem per step, so an animated change passes every item.
	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			moveTo(mCurrentItem + Integer.signum(mTargetItem - mCurrentItem));
			if (mCurrentItem != mTargetItem)
				postDelayed(this, STEP_DELAY);
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops an enclosing scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				mScrolled = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrolled += distanceY;
				int itemHeight = getChildAt(0).getHeight();
				// Truncates toward zero: with 40 px rows, 95 px scrolled moves 2 items and leaves
				// 15 px, and -95 moves back 2. Dragging upward gives positive distances and later
				// items.
				int items = (int) (mScrolled / itemHeight);
				if (items != 0) {
					mScrolled -= items * itemHeight;
					setCurrentItem(mCurrentItem + items);
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int row = 0;
				// Picks the first row whose bottom lies below the tap, falling back to the last
				// row.
				while (row < getChildCount() - 1 && e.getY() >= getChildAt(row).getBottom())
					row++;
				// Row 2 is the current item, so with current item 7, row 0 is item 5 and row 4 is
				// item 9; blank rows outside the adapter's range report nothing.
				int index = mCurrentItem - VISIBLE_ITEMS / 2 + row;
				if (index >= 0 && index < mAdapter.getItemsCount())
					for (OnWheelClickedListener listener : mClickingListeners)
						listener.onItemClicked(WheelView.this, index);
				return true;
			}
		});
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		mAdapter = adapter;
		invalidateWheel(true);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	public void setCurrentItem(int index, boolean animated) {
		// Stops any stepping already under way, so the newest target wins.
		removeCallbacks(mStep);
		// Clamps the target into range; with an empty adapter it becomes 0.
		mTargetItem = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
		if (animated)
			post(mStep);
		else
			moveTo(mTargetItem);
	}

	private void moveTo(int index) {
		// A move to the current item neither rebuilds rows nor calls listeners.
		if (index == mCurrentItem)
			return;
		int old = mCurrentItem;
		mCurrentItem = index;
		invalidateWheel(false);
		for (OnWheelChangedListener listener : mChangingListeners)
			listener.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	/** Rebuilds the visible rows; without clearCaches the present rows are reused. */
	public void invalidateWheel(boolean clearCaches) {
		if (clearCaches)
			removeAllViews();
		// With current item 0, first is -2, so the top two rows are blank items and item 0 stays
		// in the middle.
		int first = mCurrentItem - VISIBLE_ITEMS / 2;
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			View cached = getChildAt(i);
			int index = first + i;
			// An index past either end gets a blank row, which keeps the count of rows at five.
			View item = index >= 0 && index < mAdapter.getItemsCount()
					? mAdapter.getItem(index, cached, this) : mAdapter.getEmptyItem(cached, this);
			if (item != cached) {
				if (cached != null)
					removeViewAt(i);
				addView(item, i);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		mGestureDetector.onTouchEvent(event);
		// Consumes every event while enabled, so the gesture detector sees each gesture from its
		// start to its end.
		return true;
	}
}

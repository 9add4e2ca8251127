/*
 * Adds a swipe switch to ViewPager. When swiping is off, the pager neither intercepts nor handles
 * touch events, so pages change only through code while child views still receive touches.
 */
package com.syrinex.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.syrinex.R;

public class RichViewPager extends ViewPager {
	private boolean mSwipable;

	public RichViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the first attribute of the RichViewPager styleable. Swiping defaults to on when
		// the attribute is absent, and recycle runs even if reading fails.
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RichViewPager, 0, 0);
		try {
			mSwipable = attributes.getBoolean(0, true);
		} finally {
            attributes.recycle();
        }


	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.mSwipable && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return this.mSwipable && super.onInterceptTouchEvent(event);
	}

	public boolean isSwipable() {
		return this.mSwipable;
	}

	public void setSwipable(boolean status) {
		this.mSwipable = status;
	}
}

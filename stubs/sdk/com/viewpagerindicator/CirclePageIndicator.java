// Stand-in for ViewPagerIndicator's CirclePageIndicator: one circle per page, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewPager mPager;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mFill.setColor(0xFFFFFFFF);
		mStroke.setColor(0xFFDDDDDD);
		mStroke.setStyle(Paint.Style.STROKE);
		mStroke.setStrokeWidth(mRadius / 3);
	}

	/**
	 * No adapter check; the real setViewPager throws IllegalStateException when the pager has
	 * none.
	 */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(this);
		invalidate();
	}

	public void setFillColor(int color) {
		mFill.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		mStroke.setColor(color);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (4 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPager == null || mPager.getAdapter() == null)
			return;
		int count = mPager.getAdapter().getCount();
		float step = 3 * mRadius;
		float x = (getWidth() - step * (count - 1)) / 2f;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++, x += step) {
			if (i == mPager.getCurrentItem())
				canvas.drawCircle(x, y, mRadius, mFill);
			canvas.drawCircle(x, y, mRadius, mStroke);
		}
	}

	/**
	 * Scroll offsets are ignored, so the fill jumps on selection rather than sliding as the real
	 * one does.
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		invalidate();
	}

	public void onPageScrollStateChanged(int state) {
	}
}

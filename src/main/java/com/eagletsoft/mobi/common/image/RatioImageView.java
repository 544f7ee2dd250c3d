/*
 * Lets ImageView measure first, then keeps its width and replaces its height with three quarters
 * of it, so any height from the layout is dropped.
 */
package com.eagletsoft.mobi.common.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view as high as three quarters of its width (a 4:3 photo frame).
 */
public class RatioImageView extends ImageView {

	private static final float RATIO = 0.75f;

	public RatioImageView(Context context) {
		super(context);
	}

	public RatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super runs first so that getMeasuredWidth holds the width the parent's spec allows.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// A width of 1080 gives 810; a width of 101 gives round(75.75) = 76.
		setMeasuredDimension(width, Math.round(width * RATIO));
	}
}

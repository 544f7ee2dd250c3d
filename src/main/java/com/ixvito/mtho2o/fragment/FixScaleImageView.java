/*
 * Keeps an image view's height and width in a fixed ratio: ImageView measures first, then one side
 * is replaced by a value worked out from the other. Both setters ask for a new layout so a change
 * takes effect at the next measure pass. A scale of zero or less leaves ImageView's own
 * measurement as it is.
 */
package com.ixvito.mtho2o.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView held to a fixed height/width ratio: based on its width the height is
 * width × scale, otherwise the width is height ÷ scale.
 */
public class FixScaleImageView extends ImageView {

	private boolean baseOnWidth = true;
	private double fixScale = 0;

	public FixScaleImageView(Context context) {
		super(context);
	}

	public FixScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setBaseOnWidth(boolean baseOnWidth) {
		this.baseOnWidth = baseOnWidth;
		requestLayout();
	}

	public void setFixScale(double fixScale) {
		this.fixScale = fixScale;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Zero is the default, so the view sizes like a plain ImageView until a positive ratio is
		// set; this also keeps the division below off zero.
		if (fixScale <= 0) {
			return;
		}
		if (baseOnWidth) {
			int width = getMeasuredWidth();
			// Example: width 300 with scale 0.75 gives height 225; the cast truncates rather than
			// rounds.
			setMeasuredDimension(width, (int) (width * fixScale));
		} else {
			int height = getMeasuredHeight();
			setMeasuredDimension((int) (height / fixScale), height);
		}
	}
}

/*
 * Draws a horizontal step indicator. refreshView stores the progress and rebuilds one equal-width
 * TextView per title, with a round dot drawn above the text. onDraw then uses the children's
 * laid-out positions to draw a plain line from the first dot's centre to the last, and a
 * highlighted line from the first dot up to the progress. Every step whose index is at most the
 * progress gets the highlight colours and is selected.
 */
package com.ixvito.mtho2o.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvito.mtho2o.R;

import java.util.List;

/**
 * Steps from left to right, each a dot over its title, joined by a line. The line is filled up to
 * the progress (1.5 = halfway from the second step to the third) and every step it has reached
 * is marked.
 */
public class HorizontalProgressBarView extends LinearLayout {

	private float progress = 0;
	private int dotSize;
	private Paint linePaint = new Paint();

	public HorizontalProgressBarView(Context context) {
		super(context);
		initViews();
	}

	public HorizontalProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public HorizontalProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		setOrientation(HORIZONTAL);
		// A LinearLayout skips onDraw by default, and without this call the connecting line would
		// never be drawn.
		setWillNotDraw(false);
		// 12dp converted to pixels. The line is a quarter of this thick.
		dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		linePaint.setStrokeWidth(dotSize / 4f);
	}

	/**
	 * @param subTitles a second line under each title, or null
	 */
	public void refreshView(List<String> titles, float progress, List<String> subTitles) {
		this.progress = progress;
		removeAllViews();
		for (int i = 0; i < titles.size(); i++) {
			TextView tv = new TextView(getContext());
			String text = titles.get(i);
			if (subTitles != null && i < subTitles.size()) {
				text = text + "\n" + subTitles.get(i);
			}
			tv.setText(text);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// Example: progress 1.5 marks steps 0 and 1 but not step 2.
			boolean reached = i <= progress;
			tv.setTextColor(getResources().getColor(reached ? R.color.widget_highlight : R.color.widget_text_light));
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setSize(dotSize, dotSize);
			dot.setColor(getResources().getColor(reached ? R.color.widget_highlight : R.color.widget_line));
			tv.setCompoundDrawablesWithIntrinsicBounds(null, dot, null, null);
			tv.setCompoundDrawablePadding(dotSize / 2);
			tv.setSelected(reached);
			// Width 0 with weight 1 gives every step the same width, so the dot centres are evenly
			// spaced, which the step arithmetic in onDraw relies on.
			addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getChildCount();
		if (count < 2) {
			return;
		}
		// The dot is the top compound drawable of a child placed at the top padding, so its centre
		// lies half a dot below that padding.
		float y = getPaddingTop() + dotSize / 2f;
		float first = centerX(getChildAt(0));
		float last = centerX(getChildAt(count - 1));
		float step = (last - first) / (count - 1);
		// Progress is clamped so that a value past the last step stops at the last dot. Example:
		// first 50, last 350 and 4 steps give a step of 100, so progress 1.5 ends the highlight at
		// 200.
		float reached = first + step * Math.min(progress, count - 1);
		linePaint.setColor(getResources().getColor(R.color.widget_line));
		canvas.drawLine(first, y, last, y, linePaint);
		if (progress > 0) {
			linePaint.setColor(getResources().getColor(R.color.widget_highlight));
			canvas.drawLine(first, y, reached, y, linePaint);
		}
	}

	private float centerX(View child) {
		return (child.getLeft() + child.getRight()) / 2f;
	}
}

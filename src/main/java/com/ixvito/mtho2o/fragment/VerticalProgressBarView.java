/*
 * Lists entries from top to bottom, one full-width TextView per item with a round dot at its left.
 * onDraw draws a single line through the dots from the first entry to the last. Only the entry
 * whose index equals position gets the highlight colours and is selected, so a position out of
 * range marks none. The line is placed from the children's last laid-out positions, so it follows
 * the rows' actual heights.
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
 * Entries from top to bottom, each a dot beside its text, joined by a line down the dots. The
 * entry at the given position is the current one and is marked.
 */
public class VerticalProgressBarView extends LinearLayout {

	private int dotSize;
	private Paint linePaint = new Paint();

	public VerticalProgressBarView(Context context) {
		super(context);
		initViews();
	}

	public VerticalProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public VerticalProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		setOrientation(VERTICAL);
		// onDraw runs on this ViewGroup only because of this call; without it the line is never
		// drawn.
		setWillNotDraw(false);
		// 10dp in pixels. The line is a fifth of this wide, and each row gets half a dot of
		// padding above and below.
		dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		linePaint.setStrokeWidth(dotSize / 5f);
		linePaint.setColor(getResources().getColor(R.color.widget_line));
	}

	public void refreshView(List<String> items, int position) {
		removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setText(items.get(i));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(0, dotSize / 2, 0, dotSize / 2);
			boolean current = i == position;
			tv.setTextColor(getResources().getColor(current ? R.color.widget_highlight : R.color.widget_text_light));
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setSize(dotSize, dotSize);
			dot.setColor(getResources().getColor(current ? R.color.widget_highlight : R.color.widget_line));
			tv.setCompoundDrawablesWithIntrinsicBounds(dot, null, null, null);
			tv.setCompoundDrawablePadding(dotSize);
			tv.setSelected(current);
			addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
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
		// The dot is the left compound drawable of a row with no left padding, so its centre lies
		// half a dot in from this view's left padding.
		float x = getPaddingLeft() + dotSize / 2f;
		// The rows have equal top and bottom padding, and the left drawable is centred vertically,
		// so each row's centre matches its dot's centre. Fewer than two rows draw no line.
		canvas.drawLine(x, centerY(getChildAt(0)), x, centerY(getChildAt(count - 1)), linePaint);
	}

	private float centerY(View child) {
		return (child.getTop() + child.getBottom()) / 2f;
	}
}

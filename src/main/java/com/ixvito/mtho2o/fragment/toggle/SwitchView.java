/*
 * Keeps the on/off state in open. setSwitchStatus stores it, copies it into the selected state and
 * invalidates, and onDraw then paints the track colour and knob position from it. The click
 * listener set up at construction does nothing unless enableMode is on. When it is on, the
 * listener flips the state through setSwitchStatus and then reports it, so the listener always
 * receives the state already applied. onMeasure asks for 52 by 30 dp unless the parent's measure
 * specs decide otherwise.
 */
package com.ixvito.mtho2o.fragment.toggle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixvito.mtho2o.R;

/**
 * An on/off switch: a track with a knob at the right when on. In enable mode a tap flips it and
 * tells the OnSwitchChangeListener; setSwitchStatus only shows a state.
 */
public class SwitchView extends View {

	public interface OnSwitchChangeListener {
		void onSwitchChanged(boolean open);
	}

	private boolean open = false;
	/**
	 * False by default, so a new switch ignores taps until setEnableMode(true).
	 */
	private boolean enableMode = false;
	private OnSwitchChangeListener onSwitchChangeListener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF track = new RectF();

	public SwitchView(Context context) {
		super(context);
		initViews();
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!enableMode) {
					return;
				}
				// The state is flipped before the callback, so open already holds the new value
				// passed on.
				setSwitchStatus(!open);
				if (onSwitchChangeListener != null) {
					onSwitchChangeListener.onSwitchChanged(open);
				}
			}
		});
	}

	public void setOnSwitchChangeListener(OnSwitchChangeListener onSwitchChangeListener) {
		this.onSwitchChangeListener = onSwitchChangeListener;
	}

	/**
	 * @param enableMode whether a tap flips the switch
	 */
	public void setEnableMode(boolean enableMode) {
		this.enableMode = enableMode;
	}

	/**
	 * No listener call here, so a state set from code does not echo back as a change.
	 */
	public void setSwitchStatus(boolean open) {
		this.open = open;
		setSelected(open);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: at density 2 the preferred size is 104 by 60 pixels.
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = getHeight();
		float w = getWidth();
		track.set(0, 0, w, h);
		paint.setColor(getResources().getColor(open ? R.color.widget_highlight : R.color.widget_line));
		// A corner radius of half the height makes both ends of the track semicircles.
		canvas.drawRoundRect(track, h / 2, h / 2, paint);
		paint.setColor(getResources().getColor(R.color.widget_background));
		// The knob is 3 pixels smaller in radius than the track's half height, leaving a ring of
		// track colour around it; at h = 60, r = 27.
		float r = h / 2 - 3;
		// The knob centre sits h/2 from the left when off and h/2 from the right when on; at w =
		// 104 and h = 60, that is x = 30 or x = 74.
		canvas.drawCircle(open ? w - h / 2 : h / 2, h / 2, r, paint);
	}
}

/*
 * An ImageView that keeps a checked flag and implements Checkable. When the flag changes, the
 * drawable state is rebuilt to include state_checked so a selector drawable can switch images, and
 * the listener is told.
 */
package com.eagletsoft.mobi.common.fragment.checkable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image with a checked state (its drawable shows state_checked); the listener hears each
 * change.
 */
public class CheckableImageView extends ImageView implements Checkable {

	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

	private boolean checked;
	private OnCheckedChangeListener onCheckedChangeListener;

	public CheckableImageView(Context context) {
		super(context);
	}

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.onCheckedChangeListener = listener;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the same value again does nothing, so the listener hears only real changes.
		if (this.checked != checked) {
			this.checked = checked;
			// Makes the view call onCreateDrawableState again so the drawable shows the new flag.
			refreshDrawableState();
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChanged(this, checked);
			}
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is asked for so mergeDrawableStates has room for state_checked.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE);
		}
		return state;
	}
}

/*
 * Inflates a layout with two NumberPickers and a confirm button. setRange bounds each picker,
 * stops it from wrapping and keeps focus out of its inner views. Both pickers share one change
 * listener that calls notifyChange, which reads both pickers and hands over the pair together. The
 * confirm button calls notifyChange first and only then the outer click listener, so the value
 * listener has the final pair before the confirm is handled. Either listener may be null; a null
 * one is skipped.
 */
package com.ixvito.mtho2o.fragment.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.ixvito.mtho2o.R;

/**
 * Two wheels for a home's layout: rooms (1 to 9) and halls (0 to 9). Every turn, and the confirm
 * button, hands both numbers to the OnValueChanageListner.
 */
public class HouseLayoutWheelView extends LinearLayout {

	public interface OnValueChanageListner {
		void OnValueChange(int room, int sittingRoom);
	}

	private NumberPicker npRoom;
	private NumberPicker npSittingRoom;
	private View.OnClickListener onConfirmListner;
	private OnValueChanageListner onValueChanageListner;

	public HouseLayoutWheelView(Context context) {
		super(context);
		initViews(context);
	}

	public HouseLayoutWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public HouseLayoutWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.widget_house_layout_wheel, this, true);
		npRoom = (NumberPicker) findViewById(R.id.np_room);
		npSittingRoom = (NumberPicker) findViewById(R.id.np_sitting_room);
		// Rooms start at 1, while halls may be 0.
		setRange(npRoom, 1, 9);
		setRange(npSittingRoom, 0, 9);
		// Old and new values are ignored, because notifyChange reads both pickers itself.
		NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				notifyChange();
			}
		};
		npRoom.setOnValueChangedListener(onChange);
		npSittingRoom.setOnValueChangedListener(onChange);
		findViewById(R.id.btn_wheel_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyChange();
				// Runs after notifyChange, so the value listener has already seen the confirmed
				// pair.
				if (onConfirmListner != null) {
					onConfirmListner.onClick(v);
				}
			}
		});
	}

	private void setRange(NumberPicker picker, int min, int max) {
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Without wrapping, scrolling past the top or bottom stops there instead of jumping to the
		// other end.
		picker.setWrapSelectorWheel(false);
		// Blocks focus from reaching the picker's text field, so the soft keyboard does not open
		// and values come only from scrolling.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	private void notifyChange() {
		if (onValueChanageListner != null) {
			// Room count first, then the hall count.
			onValueChanageListner.OnValueChange(npRoom.getValue(), npSittingRoom.getValue());
		}
	}

	public void setOnValueChanageListner(OnValueChanageListner onValueChanageListner) {
		this.onValueChanageListner = onValueChanageListner;
	}

	public void setOnConfirmListner(View.OnClickListener onConfirmListner) {
		this.onConfirmListner = onConfirmListner;
	}
}

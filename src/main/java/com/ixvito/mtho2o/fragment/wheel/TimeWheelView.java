/*
 * Builds the strings shown by both pickers once, at construction: seven day labels counted from
 * the current date, and the half-hour slots. Each picker holds an index from 0 to length - 1, and
 * its labels come from setDisplayedValues. notifyChange turns the day index back into a date by
 * adding it to the current date, and takes the chosen time label as the clock part. The confirm
 * button calls notifyChange before the outer click listener, so the time listener has the final
 * value first; a null listener is skipped.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Two wheels to pick a viewing time: a day (today and the six after it) and a time of day
 * (08:00 to 21:00, every half hour). Every turn, and the confirm button, hands the picked time
 * ("yyyy-MM-dd HH:mm") to the OnTimeWhellChangeListner.
 */
public class TimeWheelView extends LinearLayout {

	public interface OnTimeWhellChangeListner {
		void OnTimeWhellChange(String text);
	}

	/**
	 * Today counts as one of these days.
	 */
	private static final int DAYS = 7;
	private static final int FIRST_HOUR = 8;
	private static final int LAST_HOUR = 21;

	private NumberPicker npDay;
	private NumberPicker npTime;
	private View btnConfirm;
	private View.OnClickListener onConfirmListner;
	private OnTimeWhellChangeListner onTimeWhellChangeListner;
	/**
	 * Formats the date part of the reported text; labelFormat below only builds the labels shown
	 * on the wheel.
	 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	public TimeWheelView(Context context) {
		super(context);
		initViews(context);
	}

	public TimeWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.widget_time_wheel, this, true);
		npDay = (NumberPicker) findViewById(R.id.np_day);
		npTime = (NumberPicker) findViewById(R.id.np_time);
		btnConfirm = findViewById(R.id.btn_wheel_confirm);

		// Labels are month-day plus the short weekday name in the Chinese locale.
		SimpleDateFormat labelFormat = new SimpleDateFormat("MM-dd EEE", Locale.CHINA);
		String[] days = new String[DAYS];
		// Starts at the current time, moving one day forward after each label.
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < DAYS; i++) {
			days[i] = labelFormat.format(c.getTime());
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		// (21 - 8) * 2 + 1 = 27 slots: two per hour from 08:00, plus one for 21:00 itself.
		String[] times = new String[(LAST_HOUR - FIRST_HOUR) * 2 + 1];
		for (int i = 0; i < times.length; i++) {
			// Example: i = 3 gives hour 8 + 1 = 9 and minute 30, "09:30"; i = 26 gives "21:00".
			times[i] = String.format(Locale.CHINA, "%02d:%02d", FIRST_HOUR + i / 2, (i % 2) * 30);
		}
		setValues(npDay, days);
		setValues(npTime, times);

		NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				notifyChange();
			}
		};
		npDay.setOnValueChangedListener(onChange);
		npTime.setOnValueChangedListener(onChange);
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyChange();
				if (onConfirmListner != null) {
					onConfirmListner.onClick(v);
				}
			}
		});
	}

	private void setValues(NumberPicker picker, String[] values) {
		picker.setDisplayedValues(values);
		picker.setMinValue(0);
		// The range matches the array, so every value is a valid index into the labels.
		picker.setMaxValue(values.length - 1);
		picker.setWrapSelectorWheel(false);
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	private void notifyChange() {
		if (onTimeWhellChangeListner == null) {
			return;
		}
		// The date is worked out from the time of this call, with index 0 being that day.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, npDay.getValue());
		// The displayed label is the clock part; for example, index 3 gives "09:30".
		String time = npTime.getDisplayedValues()[npTime.getValue()];
		// The text is the date and the time joined by one space, in the form "yyyy-MM-dd HH:mm".
		onTimeWhellChangeListner.OnTimeWhellChange(dayFormat.format(c.getTime()) + " " + time);
	}

	public void setOnTimeWhellChangeListner(OnTimeWhellChangeListner onTimeWhellChangeListner) {
		this.onTimeWhellChangeListner = onTimeWhellChangeListner;
	}

	public void setOnConfirmListner(View.OnClickListener onConfirmListner) {
		this.onConfirmListner = onConfirmListner;
	}
}

package com.ixvito.mtho2o.user.activity;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvito.mtho2o.handheld.user.R;

/**
 * A screen with Up and a title (actionbar_title_second). A touch outside the text field being
 * edited closes the soft keyboard, except on the views registered as sticky (a send button
 * keeps the keyboard up).
 */
public class SecondActionBarActivity extends CustomActionBar {

	private CharSequence title;
	private TextView tvTitle;
	private List<View> stickyViews = new ArrayList<View>();

	@Override
	public View getCustomActionBarView() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_title_second, null);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText(title);
		return view;
	}

	@Override
	public boolean showHomeUp() {
		return true;
	}

	public void updateTitle(String title) {
		this.title = title;
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	/**
	 * Touches on this view leave the soft keyboard open.
	 */
	public void registerSticky(View view) {
		stickyViews.add(view);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View focus = getCurrentFocus();
			if (focus instanceof EditText && !isTouched(focus, ev) && !isStickyTouched(ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isStickyTouched(MotionEvent ev) {
		for (View view : stickyViews) {
			if (view.isShown() && isTouched(view, ev)) {
				return true;
			}
		}
		return false;
	}

	private boolean isTouched(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = ev.getRawX();
		float y = ev.getRawY();
		return x >= location[0] && x < location[0] + view.getWidth() && y >= location[1]
				&& y < location[1] + view.getHeight();
	}
}

/*
 * Tracks each touch gesture from its down event. A down while some other row is slid open closes
 * that row through the reset listener, and the rest of that gesture is swallowed. Otherwise a down
 * on a closed row, followed by an up on the same row with no movement past the touch slop, counts
 * as a tap and goes to the ItemClickListener. Positions are counted without header views.
 */
package com.eagletsoft.mobi.common.fragment.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list of ListItemDelete rows. A row slid open closes when another row is touched, and that
 * touch does nothing else. A tap on a closed row goes to the ItemClickListener with the
 * adapter position (the rows handle their own touches, so the ListView's item click can't
 * fire).
 */
public class ScrollListviewDelete extends ListView {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private OnDeleteItemResetListener onItemResetListener;
	private ItemClickListener itemClickListener;
	private int touchSlop;
	private float downX;
	private float downY;
	/**
	 * Row under the first touch, or INVALID_POSITION when the touch is not over a row.
	 */
	private int downPosition;
	private boolean isTap;
	/**
	 * Kept for the whole gesture, so the move and up events of a closing touch are swallowed too.
	 */
	private boolean isClosingTouch;

	public ScrollListviewDelete(Context context) {
		super(context);
		init(context);
	}

	public ScrollListviewDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollListviewDelete(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnItemResetListener(OnDeleteItemResetListener listener) {
		this.onItemResetListener = listener;
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			// With no row under the finger, this gives null, and then any open row counts as
			// another row.
			View touched = getChildAt(downPosition - getFirstVisiblePosition());
			isClosingTouch = isOtherRowOpen(touched);
			// Touching the open row itself is not a tap, so its own delete button can take the
			// touch.
			isTap = !isClosingTouch && !(touched instanceof ListItemDelete && ((ListItemDelete) touched).isOpen());
			if (isClosingTouch) {
				if (onItemResetListener != null) {
					onItemResetListener.resetDeleteItem();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement past the slop in either direction turns the gesture into a scroll or swipe.
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
				isTap = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isTap && itemClickListener != null && downPosition == pointToPosition((int) ev.getX(), (int) ev.getY())) {
				// Header views come first in the list, so with one header, list position 3 is
				// adapter position 2.
				int position = downPosition - getHeaderViewsCount();
				// Drops taps on footer views, since they would fall past the adapter's items.
				if (position >= 0 && position < getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
					itemClickListener.onItemClick(position);
				}
			}
			break;
		}
		if (isClosingTouch) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Only the attached child rows are checked, because a row slid out of view is not among them.
	 */
	private boolean isOtherRowOpen(View touched) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != touched && child instanceof ListItemDelete && ((ListItemDelete) child).isOpen()) {
				return true;
			}
		}
		return false;
	}
}

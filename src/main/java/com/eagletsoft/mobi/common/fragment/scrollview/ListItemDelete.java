package com.eagletsoft.mobi.common.fragment.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A list row that slides left to show its delete action. Its one child is a horizontal layout:
 * the first view in it (the row's content) is made as wide as the row, the views after it (the
 * delete button) sit past the right edge. Released past half of the delete action the row
 * stays open and tells its OnDeleteItemResetListener; otherwise it slides back.
 */
public class ListItemDelete extends HorizontalScrollView {

	private OnDeleteItemResetListener onDeleteItemResetListener;

	public ListItemDelete(Context context) {
		super(context);
		init();
	}

	public ListItemDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ListItemDelete(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public ListItemDelete(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setOnDeleteItemResetListener(OnDeleteItemResetListener listener) {
		this.onDeleteItemResetListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		if (getChildCount() > 0 && width > 0) {
			View content = ((ViewGroup) getChildAt(0)).getChildAt(0);
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			if (lp.width != width) {
				lp.width = width;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int deleteWidth = getDeleteWidth();
			if (deleteWidth > 0 && getScrollX() > deleteWidth / 2) {
				smoothScrollTo(deleteWidth, 0);
				if (onDeleteItemResetListener != null) {
					onDeleteItemResetListener.setScrollDeleteItem(this);
				}
			} else {
				smoothScrollTo(0, 0);
			}
		}
		return handled;
	}

	/**
	 * Whether the delete action shows.
	 */
	public boolean isOpen() {
		return getScrollX() != 0;
	}

	/**
	 * Closes the delete action.
	 */
	public void reSet() {
		smoothScrollTo(0, 0);
	}

	private int getDeleteWidth() {
		return getChildCount() == 0 ? 0 : getChildAt(0).getWidth() - getWidth();
	}
}

package com.eagletsoft.mobi.common.fragment.selectable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of options, its direct children with an id: one is selected at a time (it shows
 * state_selected). Tapping an option or select(id) selects it, and the listener hears of the
 * newly selected option.
 */
public class SelectableGroupLayout extends LinearLayout {

	private OnSelectedChangeListener onSelectedChangeListener;
	private View selectedView;

	private OnClickListener onOptionClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			select(v.getId());
		}
	};

	public SelectableGroupLayout(Context context) {
		super(context);
	}

	public SelectableGroupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectableGroupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getId() != NO_ID) {
				child.setOnClickListener(onOptionClick);
			}
		}
	}

	public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
		this.onSelectedChangeListener = listener;
	}

	/**
	 * Selects the option; nothing happens when it is selected already.
	 */
	public void select(int viewId) {
		select(viewId, false);
	}

	/**
	 * Selects the option; with force the listener hears of it even when it is selected already.
	 */
	public void select(int viewId, boolean force) {
		View view = findViewById(viewId);
		if (view == null || (view == selectedView && !force)) {
			return;
		}
		if (selectedView != null) {
			selectedView.setSelected(false);
		}
		selectedView = view;
		view.setSelected(true);
		if (onSelectedChangeListener != null) {
			onSelectedChangeListener.onSelectedChanged(view, true);
		}
	}
}

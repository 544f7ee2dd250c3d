package com.eagletsoft.mobi.common.fragment.scrollview;

import android.view.View;

/**
 * Keeps the one row whose delete action is open, so it can be closed again.
 */
public interface OnDeleteItemResetListener {

	/** Closes the open row. */
	void resetDeleteItem();

	/** A row has opened its delete action. */
	void setScrollDeleteItem(View view);
}

/*
 * SelectableGroupLayout.select passes the newly selected option here, with isSelected true.
 */
package com.eagletsoft.mobi.common.fragment.selectable;

import android.view.View;

public interface OnSelectedChangeListener {

	void onSelectedChanged(View selectedView, boolean isSelected);
}

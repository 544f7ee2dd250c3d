/*
 * Hears a view's checked state change, with its new value.
 */
package com.eagletsoft.mobi.common.fragment.checkable;

import android.view.View;

public interface OnCheckedChangeListener {

	void onCheckedChanged(View view, boolean isChecked);
}

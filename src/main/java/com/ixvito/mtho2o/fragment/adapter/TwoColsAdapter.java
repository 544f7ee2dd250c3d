package com.ixvito.mtho2o.fragment.adapter;

import android.view.View;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;

/**
 * A list of two-item rows; subclasses make the row views and hand them the listener.
 */
public abstract class TwoColsAdapter extends AbstractListAdapter<TwoColObj> {

	protected View.OnClickListener listener;

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}

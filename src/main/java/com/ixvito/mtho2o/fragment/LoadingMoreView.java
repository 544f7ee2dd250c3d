package com.ixvito.mtho2o.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.eagletsoft.mobi.common.adapter.PageManager;
import com.ixvito.mtho2o.R;

/**
 * List footer (or header) for paged lists: ll_content is the "loading" row a
 * ViewProgressIndicator shows while a page loads; update(pm) shows the "more" hint while the
 * pager has another page.
 */
public class LoadingMoreView extends LinearLayout {

	private View tvMore;

	public LoadingMoreView(Context context) {
		super(context);
		initViews(context);
	}

	public LoadingMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.widget_loading_more, this, true);
		tvMore = findViewById(R.id.tv_more);
	}

	public void update(PageManager pm) {
		tvMore.setVisibility(pm.hasNext() ? View.VISIBLE : View.GONE);
	}
}

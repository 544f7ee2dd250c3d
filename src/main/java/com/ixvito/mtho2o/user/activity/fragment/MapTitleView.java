package com.ixvito.mtho2o.user.activity.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvito.mtho2o.handheld.user.R;

/**
 * The label of an estate on the search map: a small bubble with the estate's listing count. It is
 * turned into the marker's image, so it is never attached to a window.
 */
public class MapTitleView extends FrameLayout {
	TextView tvTitle;

	public MapTitleView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_map_title, this, true);
		tvTitle = (TextView) findViewById(R.id.tv_map_title);
	}

	public void refreshView(String count) {
		tvTitle.setText(count);
	}
}

/*
 * Lists the facilities of one property. It takes an M4GetCrmPropDetail passed as the serializable
 * extra "data". onCreate reads that object, saved state keeps it under the same key, and
 * initActivityViews fills a ListView with its facility list. The list uses a fixed footer view and
 * a custom action bar title.
 */
package com.ixvito.mtho2o.user.activity.house;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.crmprop.M4GetCrmPropDetail;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.activity.adapter.PropertyPropViewAdapter;

/**
 * 配套设施
 * 
 */
@SuppressLint("InflateParams")
public class PropertyPropViewActivity extends CustomActionBar {

	/** 结果 */
	private M4GetCrmPropDetail data;
	/** 列表 */
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_property_prop_view);

		// The launching intent must carry extras with a serializable M4GetCrmPropDetail under
		// "data". A missing extras bundle throws here.
		data = (M4GetCrmPropDetail) getIntent().getExtras().getSerializable("data");
	}

	@Override
	public View getCustomActionBarView() {
		View v = getLayoutInflater().inflate(R.layout.actionbar_title_third, null);
		TextView title = (TextView) v.findViewById(R.id.tv_title);
		title.setText(R.string.property_second_propview_title);
		return v;
	}

	@Override
	public boolean showHomeUp() {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The object is saved under the same key as the intent extra, so restoring puts back the
		// same detail.
		outState.putSerializable("data", data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		data = (M4GetCrmPropDetail) savedInstanceState.getSerializable("data");
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		listView = (ListView) findViewById(R.id.listview);
		PropertyPropViewAdapter adapter = new PropertyPropViewAdapter();

		// footer
		View footer = getLayoutInflater().inflate(com.ixvito.mtho2o.R.layout.view_second_property_prop_view_footer, null);
		// The footer is added before setAdapter, since older ListView versions accept footers only
		// before an adapter is set.
		listView.addFooterView(footer);

		listView.setAdapter(adapter);
		adapter.replace(data.getPropViewList());
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
	}
}

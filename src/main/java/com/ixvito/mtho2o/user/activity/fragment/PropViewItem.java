/*
 * Inflates view_propview_item into this RelativeLayout and shows one viewing record's date and
 * agent name.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvito.mtho2o.handheld.user.R;

public class PropViewItem extends RelativeLayout {

	private Context mContext; 
	private TextView tvTime;
	private TextView tvName;
	com.ixvito.mtho2o.model.crmprop.PropViewItem data;
	
	public PropViewItem(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_propview_item, this, true);
		mContext = context;
		tvTime = (TextView) this.findViewById(R.id.tv_time);
		tvName = (TextView) this.findViewById(R.id.tv_name);
	}
	
	/**
	 * Keeps the item in data and copies its view date and agent name into the two labels. The
	 * constructor has already run initView, so both labels exist.
	 */
	public void refreshView(com.ixvito.mtho2o.model.crmprop.PropViewItem item){
		data = item;
		tvTime.setText(item.getViewDate());
		tvName.setText(item.getViewAgentName());
	}
}

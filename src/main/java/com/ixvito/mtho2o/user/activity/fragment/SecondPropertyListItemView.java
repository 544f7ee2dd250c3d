/*
 * Renders a LinkageSummary as one row from second_property_list_item, like PropertyListItemView
 * but with the price and property type shown as raw values. All constructors run initViews to
 * inflate the layout and find the child views before renderModel is used.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.linkage.LinkageSummary;

public class SecondPropertyListItemView extends RelativeLayout {
	TextView tvTitle;
	TextView tvName;
	TextView tvMemberNumber;
	TextView tvPrice;
	TextView tvType;
	ImageView ivPic;
	View vPricell;

	/**
	 * The four-argument super constructor exists only from API level 21.
	 */
	@SuppressLint("NewApi")
	public SecondPropertyListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	@SuppressLint("NewApi")
	public SecondPropertyListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	public SecondPropertyListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SecondPropertyListItemView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.second_property_list_item, this, true);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		ivPic = (ImageView)findViewById(R.id.iv_pic);
		tvName = (TextView)findViewById(R.id.tv_name);
		tvPrice = (TextView)findViewById(R.id.tv_price);
		tvType = (TextView)findViewById(R.id.tv_type);
		tvMemberNumber = (TextView)findViewById(R.id.tv_membernumber);
		// Lets the image height follow its content instead of the value from the layout.
		ivPic.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		vPricell = findViewById(R.id.pricell);
	}

	public void renderModel(LinkageSummary model) {
		tvName.setText(model.getLinkageName());
		// The price is shown unformatted: no special case for "0" and no thousands grouping.
		tvPrice.setText(String.valueOf(model.getLinkagePrice()));
		tvMemberNumber.setText(String.valueOf(model.getMemberNum()));
		
		tvTitle.setText(model.getLinkageTitle());
		// The raw property type value is shown, without the CityLocal lookup the other list row
		// uses.
		tvType.setText(model.getPropertyType());
		ImageLoader.load(getContext(), model.getLinkagePic(), ivPic, R.drawable.placeholder);
	}
}

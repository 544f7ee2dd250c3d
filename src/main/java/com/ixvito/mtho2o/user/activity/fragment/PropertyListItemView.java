/*
 * Renders a LinkageSummary as one property list row: name, a formatted average price or a no-price
 * label, member count, title, property type and picture. Every constructor inflates
 * property_list_item and looks up the child views through initViews, so renderModel can be called
 * on any instance.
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
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.linkage.LinkageSummary;

import java.text.DecimalFormat;

public class PropertyListItemView extends RelativeLayout {
	TextView tvTitle;
	TextView tvName;
	TextView tvMemberNumber;
	TextView tvPrice;
	TextView tvType;
	ImageView ivPic;
	View vPricell;
	
	TextView tvPriceTitle;
	TextView tvPriceUnit;

	/**
	 * The four-argument RelativeLayout super constructor exists only from API level 21.
	 */
	@SuppressLint("NewApi")
	public PropertyListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	@SuppressLint("NewApi")
	public PropertyListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	public PropertyListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public PropertyListItemView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.property_list_item, this, true);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		ivPic = (ImageView)findViewById(R.id.iv_pic);
		tvName = (TextView)findViewById(R.id.tv_name);
		tvPrice = (TextView)findViewById(R.id.tv_price);
		tvType = (TextView)findViewById(R.id.tv_type);
		tvMemberNumber = (TextView)findViewById(R.id.tv_membernumber);
		// Overrides whatever height the layout gives the image, so its height follows its content.
		ivPic.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		vPricell = findViewById(R.id.pricell);
		
		tvPriceTitle  = (TextView)findViewById(R.id.tv_price_title);
		tvPriceUnit  = (TextView)findViewById(R.id.tv_price_unit);
	}
	
	public void renderModel(LinkageSummary model) {
		tvName.setText(model.getLinkageName());
		
		// a price of "0" means no price has been announced yet
		String priceStr=model.getLinkagePrice();
		// Only the exact text "0" takes this branch. "0.0" or an empty string go on to the
		// formatting branch.
		if("0".equals(priceStr)){
			tvPriceTitle.setText(R.string.property_new_zero_price);
			tvPrice.setVisibility(View.GONE);
			tvPriceUnit.setVisibility(View.GONE);
			
		}else{
			tvPriceTitle.setText(R.string.property_list_title_price_ave);
			tvPrice.setVisibility(View.VISIBLE);
			tvPriceUnit.setVisibility(View.VISIBLE);
			
			// Groups thousands and drops decimals; for example, "12345.6" becomes 12,346 after
			// rounding.
			DecimalFormat df = new DecimalFormat("#,###");
			String price;
			try {
				price = df.format(Double.parseDouble(priceStr));
			} catch (Exception ex) {
				price = String.valueOf(model.getLinkagePrice());
			}
			tvPrice.setText(price);
		}
		
		tvMemberNumber.setText(String.valueOf(model.getMemberNum()));
		
		tvTitle.setText(model.getLinkageTitle());
		// The property type code is turned into display text by CityLocal's lookup.
		tvType.setText(CityLocal.getInstance().getPropertyType(model.getPropertyType()));
		ImageLoader.load(getContext(), model.getLinkagePic(), ivPic, R.drawable.placeholder);
	}
}

package com.ixvito.mtho2o.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.fragment.adapter.TwoColObj;
import com.ixvito.mtho2o.model.entrust.Pic;

import java.io.File;

/**
 * A row of two pictures (item1, item2), each with a delete button (ib1, ib2) over the image
 * (iv1, iv2). Image and button carry their Pic as tag and the row's listener; a missing second
 * picture leaves its cell empty.
 */
public class PhotoRowView extends LinearLayout {

	protected View item1;
	protected View item2;
	protected View.OnClickListener listener;
	private ImageView iv1;
	private ImageView iv2;
	private ImageButton ib1;
	private ImageButton ib2;

	@SuppressLint("NewApi")
	public PhotoRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	public PhotoRowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	public PhotoRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public PhotoRowView(Context context) {
		super(context);
		initViews(context);
	}

	protected void initViews(Context context) {
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.widget_photo_row, this, true);
		item1 = findViewById(R.id.fl_item1);
		item2 = findViewById(R.id.fl_item2);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		ib1 = (ImageButton) findViewById(R.id.ib1);
		ib2 = (ImageButton) findViewById(R.id.ib2);
	}

	public void renderModel(TwoColObj obj, View.OnClickListener listener) {
		this.listener = listener;
		renderCell(obj.getItem1(), item1, iv1, ib1);
		renderCell(obj.getItem2(), item2, iv2, ib2);
	}

	private void renderCell(Pic pic, View item, ImageView iv, ImageButton ib) {
		// the delete button shows only for a picture renderItem draws
		ib.setVisibility(View.GONE);
		if (pic == null) {
			item.setVisibility(View.INVISIBLE);
		} else {
			renderItem(pic, item, iv, ib);
		}
	}

	/**
	 * Shows a picture: a local file until it is uploaded (no create time), else from the server.
	 */
	protected void renderItem(Pic pic, View item, ImageView iv, ImageButton ib) {
		item.setVisibility(View.VISIBLE);
		if (pic.getCreateTime() == null) {
			iv.setImageURI(Uri.fromFile(new File(pic.getPicPath())));
		} else {
			ImageLoader.load(getContext(), pic.getPicPath(), iv, R.drawable.placeholder);
		}
		iv.setTag(pic);
		iv.setOnClickListener(listener);
		ib.setTag(pic);
		ib.setOnClickListener(listener);
		ib.setVisibility(View.VISIBLE);
	}
}

/*
 * Shows the pictures named in the "urls" extra, one page each, in a ViewPager. Each page is a
 * plain ImageView that is made when the pager asks for it and dropped when the pager discards it.
 * The "current" extra picks the opening page only on a fresh start.
 */
package com.eagletsoft.mobi.common.activity.image;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eagletsoft.mobi.common.R;
import com.eagletsoft.mobi.common.activity.BaseActivity;
import com.eagletsoft.mobi.common.image.ImageLoader;

/**
 * Shows the pictures of the "urls" extra (URLs, server paths or files) one per page, opening at
 * the "current" one; swiping moves between them.
 */
public class ImageViewerActivity extends BaseActivity {

	private String[] urls;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity_image_viewer);
		urls = getIntent().getStringArrayExtra("urls");
	}

	@Override
	protected void initActivityViews() {
		// Runs after onCreate, so urls is already read when the adapter first asks for getCount.
		super.initActivityViews();
		viewPager = (ViewPager) findViewById(R.id.common_vp_images);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView, so the pager matches a view to its page
				// by identity.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(container.getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// The picture is fetched into the view after the view is already in the pager, so
				// the page shows even before its image arrives.
				ImageLoader.load(ImageViewerActivity.this, urls[position], imageView, 0);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the same ImageView that instantiateItem added and returned.
				container.removeView((View) object);
			}
		});
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		// Only a fresh start gets here, so a recreated screen does not jump back to the "current"
		// extra.
		viewPager.setCurrentItem(getIntent().getIntExtra("current", 0));
	}
}

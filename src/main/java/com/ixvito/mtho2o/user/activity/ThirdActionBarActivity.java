package com.ixvito.mtho2o.user.activity;

import android.view.View;
import android.widget.TextView;

import com.ixvito.mtho2o.handheld.user.R;

/**
 * A screen with Up and a title (actionbar_title_third). Its views are built once the options
 * menu exists, so a subclass that makes its menu without calling super builds them itself.
 */
public class ThirdActionBarActivity extends CustomActionBar {

	private CharSequence title;
	private TextView tvTitle;

	@Override
	public View getCustomActionBarView() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_title_third, null);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText(title);
		return view;
	}

	@Override
	public boolean showHomeUp() {
		return true;
	}

	@Override
	protected boolean isMenuFirst() {
		return true;
	}

	public void updateTitle(String title) {
		this.title = title;
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	public void updateTitle(int resId) {
		updateTitle(getString(resId));
	}
}

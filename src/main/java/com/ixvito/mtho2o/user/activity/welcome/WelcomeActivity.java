/*
 * Shows a five-page swipeable welcome guide. Each layout in views gets one WelcomeFragment, built
 * up front and served by index through a FragmentPagerAdapter. skipAll clears the welcome state
 * held in AppVersionLocal and dispatches "GO_HOME" to leave the guide.
 */
package com.ixvito.mtho2o.user.activity.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.eagletsoft.mobi.common.activity.StatefulActivity;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.GeneralFragment;
import com.eagletsoft.mobi.common.local.AppVersionLocal;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.fragment.WelcomeFragment;

public class WelcomeActivity extends StatefulActivity {
	private ViewPager viewPager;
	private GeneralFragment[] fragments;
	private int[] views = new int[] { R.layout.fragment_welcome1, R.layout.fragment_welcome2, R.layout.fragment_welcome3,
			R.layout.fragment_welcome4, R.layout.fragment_welcome5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.ixvito.mtho2o.R.layout.activity_welcome);
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();

		viewPager = (ViewPager) findViewById(com.ixvito.mtho2o.R.id.viewPage);
		// The array is sized from views, so adding a layout id adds a page with no other change.
		fragments = new GeneralFragment[views.length];
		for (int i = 0; i < views.length; i++) {
			fragments[i] = new WelcomeFragment();
			fragments[i].setViewResource(views[i]);
		}
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int idx) {
				// The adapter hands back the prebuilt instance for each index and reports the
				// array length as the page count.
				return fragments[idx];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}

		});
	}

	public void skipAll(View v) {
		AppVersionLocal.getInstance().clearWelcome();
		// The event carries no bundle, only its name and this activity.
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_HOME", this, null));
	}
}

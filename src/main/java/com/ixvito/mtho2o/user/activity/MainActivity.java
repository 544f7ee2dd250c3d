package com.ixvito.mtho2o.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.eagletsoft.mobi.common.activity.BaseActionBarActivity;
import com.eagletsoft.mobi.common.event.Event;
import com.google.gson.Gson;
import com.ixvito.mtho2o.connection.ConnectionManager;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.push.ChatContent;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.fragment.HomeTabFragment;
import com.ixvito.mtho2o.user.activity.fragment.MessageTabFragment;
import com.ixvito.mtho2o.user.activity.fragment.MySettingTabFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * The main screen: the home, message and my tabs, switched by the bar at the bottom. The tabs
 * start their screens for a result on this activity, so their results come here.
 */
public class MainActivity extends BaseActionBarActivity implements View.OnClickListener {
	private static final String[] TAGS = new String[] { "home", "message", "my" };
	private int[] tabIds = new int[] { R.id.main_tab_home, R.id.main_tab_message, R.id.main_tab_my };
	private int[] titles = new int[] { R.string.app_name, R.string.main_tab_message, R.string.main_tab_my };

	private Fragment[] tabs = new Fragment[3];
	private int current = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState, "current", current);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		current = (Integer) restoreState(savedInstanceState, "current");
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();

		// Tabs the system recreated are found again by their tags.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = fm.findFragmentByTag(TAGS[i]);
			if (tabs[i] == null) {
				tabs[i] = i == 0 ? new HomeTabFragment() : i == 1 ? new MessageTabFragment() : new MySettingTabFragment();
				ft.add(R.id.main_content, tabs[i], TAGS[i]);
			}
			findViewById(tabIds[i]).setOnClickListener(this);
		}
		ft.commitNow();
		showTab(current);
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		routePush(getIntent());
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabIds.length; i++) {
			if (v.getId() == tabIds[i]) {
				showTab(i);
			}
		}
	}

	/**
	 * Shows one tab and hides the others; a hidden tab's options menu is not shown.
	 */
	private void showTab(int index) {
		current = index;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			if (i == index) {
				ft.show(tabs[i]);
			} else {
				ft.hide(tabs[i]);
			}
			findViewById(tabIds[i]).setSelected(i == index);
		}
		ft.commitNow();
		setTitle(titles[index]);
	}

	/**
	 * A chat push (forwarded by PushConnectorActivity) opens the conversation with its sender, the
	 * push inbox for the system, the feedback thread for the service account; the chat screen (here
	 * for feedback) then loads the waiting messages.
	 */
	private void routePush(Intent intent) {
		String content = intent.getStringExtra("content");
		if ("chat".equals(intent.getStringExtra("target")) && !StringUtils.isEmpty(content)) {
			ChatContent cc = new Gson().fromJson(content, ChatContent.class);
			Connection conn = new Connection();
			conn.setUserId(cc.getParamdt().getTuid());
			if ("-1".equals(cc.getParamdt().getFuid())) {
				conn.setInnerId(3);
				conn.setFriendName(getString(R.string.msg_connection_push));
			} else if (cc.getParamdt().getFuid().equals(MessageManager.getInstance().getRid())) {
				// the service account answers in the feedback thread, which loads nothing by itself
				conn = ConnectionManager.getInstance().createFeedbackConnection();
				MessageManager.getInstance().startLoadOffline();
			} else {
				conn.setFriendId(cc.getParamdt().getFuid());
			}
			Bundle extra = new Bundle();
			extra.putSerializable("connection", conn);
			extra.putBoolean("push", true);
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", this, extra));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		HomeTabFragment homeTab = (HomeTabFragment) tabs[0];
		if (requestCode == 1 && resultCode == 1) {
			// the city was changed (LocationActivity)
			homeTab.onCitySelected(CityLocal.getInstance().getCurrentCity());
		} else if (requestCode == 9 && resultCode == 1) {
			// logged in
			((MySettingTabFragment) tabs[2]).updateProfile();
		} else if ((requestCode == 15 || requestCode == 16 || requestCode == 17) && resultCode == 1) {
			// "去看看" on favourites, browse history or viewings: home, with the category popup
			homeTab.setPerformDialogShow(true);
			showTab(0);
			homeTab.onCitySelected(CityLocal.getInstance().getCurrentCity());
		}
	}
}

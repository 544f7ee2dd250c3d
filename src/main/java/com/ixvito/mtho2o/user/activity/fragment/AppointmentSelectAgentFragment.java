/*
 * Shows the agents who answered an appointment request while a spinner turns for the search
 * period, and lets the user pick one. The flow screen, reached as AppointmentListener, supplies
 * the first members through getMembers. Once initViews registers this fragment, it sends later
 * batches through onChange with the "newmembers" tag. Each batch is appended up to ten members,
 * re-ranked for the recommended flag and counted, and it plays a notification sound unless the
 * flow is resuming. The spinner ends by time or at the tenth member, and finishFind reports the
 * end of the search to the listener. A tap on a row's select control asks the server to confirm
 * that agent and, on success, hands the flow on with the agent's user id.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.fragment.StatefulFragment;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.didi.VoteMember;
import com.ixvito.mtho2o.user.activity.adapter.SelectAgentListAdapter;
import com.ixvito.mtho2o.user.activity.appointment.AppointmentFlowManager;
import com.ixvito.mtho2o.user.activity.appointment.AppointmentListener;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppointmentSelectAgentFragment extends StatefulFragment implements OnPropertyChangeListener, View.OnClickListener {
	private TextView tvNum;
	private ListView lvAgent;
	private SelectAgentListAdapter adapter;
	/**
	 * Time in ms of the accepted select tap; 0 means a new selection may be made.
	 */
	private long lastClickTime = 0;
	/**
	 * Members shown on screen. The adapter is handed this list in initViews, and changes reach the
	 * screen through notifyDataSetChanged.
	 */
	private ArrayList<VoteMember> dataList = new ArrayList<VoteMember>();
	/**
	 * current is passed back unchanged to goNextWithAgentId; witId is sent to the server with the
	 * chosen agent.
	 */
	private String current, witId;
	/**
	 * Spin duration in milliseconds. It stays 0 when the fragment is built by the empty
	 * constructor, and 0 or less ends the search at once.
	 */
	private long time;
	private AppointmentListener selectAgentListener;

	private ImageView ivSearching;

	public AppointmentSelectAgentFragment() {
	}

	public AppointmentSelectAgentFragment(String current, long time,
			String witId, AppointmentListener selectAgentListener) {
		super();
		this.current = current;
		this.time = time;
		this.witId = witId;
		this.selectAgentListener = selectAgentListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(
				R.layout.fragment_make_appointment_select_agent, container,
				false);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only current and witId are restored. time comes solely from the constructor, and the
		// listener from it or, for a fragment the system recreates, from initViews.
		this.current = (String) restoreState(savedInstanceState, "current");
		this.witId = (String) restoreState(savedInstanceState, "witId");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState, "current", current);
		saveState(outState, "witId", witId);
	}

	@Override
	protected void initViews() {
		super.initViews();
		// A notification is posted only with a small icon and, from Android 8, a channel.
		notification = new NotificationCompat.Builder(getActivity(), "answered").setSmallIcon(R.drawable.tick).build();
		manger = (NotificationManager) getActivity().getSystemService(
				Context.NOTIFICATION_SERVICE);
		tvNum = (TextView) getView().findViewById(R.id.main_apply_num);
		lvAgent = (ListView) this.getView().findViewById(R.id.lv_agent);
		adapter = new SelectAgentListAdapter(this);
		adapter.setData(dataList);
		lvAgent.setAdapter(adapter);
		lastClickTime = 0;

		ivSearching = (ImageView) getView().findViewById(R.id.main_home_btn);

		// The system recreates the fragment through the empty constructor; the flow screen
		// hosting it is the listener then.
		if (selectAgentListener == null)
			selectAgentListener = (AppointmentListener) getActivity();
		// Registers for onChange so "newmembers" batches reach addToList; onDestroy removes the
		// registration.
		selectAgentListener.addChangeListener(this);

		// 开始动画
		startRotationAnimation(time);
	}

	private void refreshNumView() {
		// The number shown is the adapter's count, so after addToList it reflects the list capped
		// at ten.
		tvNum.setText(String.valueOf(adapter.getCount()));
		tvNum.refreshDrawableState();
	}

	/**
	 * Built once in initViews for the "answered" channel and reused for every sound; playSound
	 * only sets its sound.
	 */
	private Notification notification;
	NotificationManager manger;

	/**
	 * Posts the shared notification with a sound from the app's own resources. It uses id 1 each
	 * time, so a new post replaces the previous one instead of stacking.
	 */
	private void playSound() {
		notification.sound = Uri.parse("android.resource://"
				+ getActivity().getPackageName() + "/2131034112");
		// From Android 8 the channel's sound plays, not the notification's.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The "answered" channel, which the builder already names, is created on each call
			// before notify so that it exists when the notification is posted.
			NotificationChannel channel = new NotificationChannel("answered", "顾问响应", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(notification.sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			manger.createNotificationChannel(channel);
		}

		manger.notify(1, notification);
	}

	@Override
	protected void prepareData() {
		super.prepareData();

		// Seeds from the listener only while the list is empty, so calling prepareData again does
		// not duplicate members.
		if (dataList.isEmpty()) {
			dataList.addAll(0, selectAgentListener.getMembers());
		}

		if (dataList.size() > 0) {
			// Sorted by VoteMember's own ordering. This is the only sort; later batches from
			// addToList are appended in arrival order.
			Collections.sort(dataList);
		}
		this.updateViews();
	}

	@Override
	protected void updateViews() {
		super.updateViews();
		// With no members nothing is refreshed, and the count view is left as it is.
		if (dataList.size() > 0) {
			buildRecommend();
			// Every refresh that has members plays the sound, except in the resume flow.
			if (!AppointmentFlowManager.FLOW_RESUME
					.equals(selectAgentListener.getFlow()))
				playSound();
			refreshNumView();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Example: with 7 shown and 5 arriving, 12 >= 10, so list items 0 to 2 are added to reach 10
	 * and the spinner stops. With 12 already shown, 10 - 12 is negative and nothing is added.
	 * Below 10 in total, the whole batch is appended.
	 */
	public void addToList(List<VoteMember> list) {

		int count = adapter.getCount();
		if ((count + list.size()) >= 10) {
			for (int i = 0; i < 10 - count; i++) {
				dataList.add(list.get(i));
			}
			stopRotationAnimation();
		} else {
			dataList.addAll(list);
		}
		updateViews();
	}

	/**
	 * Marks exactly one member as recommended when the list is non-empty. Each member is compared
	 * only with the one just before it: first overallPt, then dealNum, then inspecNum. The last
	 * index that beats its predecessor wins, or 0 if none does. Example: overallPt 5, 3, 4 gives
	 * index 2, since 4 beats 3, even though 5 is larger.
	 */
	private void buildRecommend() {
		int recommendIndex = 0;

		for (int i = 1; i < dataList.size(); i++) {
			VoteMember vm1 = dataList.get(i - 1);
			VoteMember vm2 = dataList.get(i);

			if (vm2.getOverallPt() > vm1.getOverallPt()) {
				recommendIndex = i;
			} else if (vm2.getOverallPt() == vm1.getOverallPt()) {
				if (vm2.getDealNum() > vm1.getDealNum()) {
					recommendIndex = i;
				} else if (vm2.getDealNum() == vm1.getDealNum()) {
					if (vm2.getInspecNum() > vm1.getInspecNum()) {
						recommendIndex = i;
					}
				}
			}
		}

		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setRecommend(i == recommendIndex);
		}
	}

	// animation

	private void startRotationAnimation(long time) {

		// A duration of 0 or less skips the spinner and ends the search straight away.
		if (time <= 0) {

			finishFind();

		} else {

			// Clears any running spin first so that only one animation is attached.
			ivSearching.clearAnimation();

			// Turns one full revolution for each started 2 seconds. Example: time 5000 gives
			// ceil(2.5) = 3, so 1080 degrees over 5000 ms.
			float toDegrees = (float) (360.0 * Math.ceil(time / 2000.0));

			RotateAnimation rotateAnimation = new RotateAnimation(0,
					toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			rotateAnimation.setDuration(time);
			rotateAnimation.setRepeatCount(0);

			rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// The end of the timed spin is the normal end of the search.
					finishFind();
				}
			});

			ivSearching.setAnimation(rotateAnimation);
		}
	}

	private void stopRotationAnimation() {
		ivSearching.clearAnimation();
	}

	/**
	 * Hides both searching images and tells the listener that the search is over. It is reached
	 * from an ended spin or from a time of 0 or less.
	 */
	private void finishFind() {
		getView().findViewById(R.id.iv1).setVisibility(View.GONE);
		stopRotationAnimation();
		ivSearching.setVisibility(View.GONE);

		selectAgentListener.finishFindAgent();
	}

	private void affirmAgent(final String witId, final VoteMember member) {

		// A page loading indicator covers the screen while the confirmation request runs.
		new XServiceTaskManager(new DefaultPageLoadingProgressIndicator(
				this.getActivity()))
		.addTask(new XServiceTask("selectAgent") {
			@Override
			protected RequestHandle doInBackground() {
				return ServiceUsages.selectAgentDetermine("selectAgent", this,
						witId, member.getUserId());
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(
							AppointmentSelectAgentFragment.this.getActivity(),
							result);
					// not taken: the user may choose again
					lastClickTime = 0;
				} else {

					// The server accepted the agent, so the flow moves on with current and the
					// agent's user id.
					selectAgentListener.goNextWithAgentId(current,
							member.getUserId());
				}
			}
		}).start();
	}

	@Override
	public void onChange(String tag, Object source, Object data) {
		// Other tags are ignored. The data of "newmembers" is cast to a VoteMember list without a
		// check.
		if ("newmembers".equals(tag)) {
			addToList((ArrayList<VoteMember>) data);
		}
	}

	@Override
	public void onDestroy() {

		// Unregisters so that batches no longer reach this fragment once it is destroyed.
		selectAgentListener.removeChangeListener(this);

		ivSearching.clearAnimation();

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSelect:
			// One-shot guard: the first select tap proceeds and later taps are ignored. Only
			// initViews and a selection the server refused set it back to 0.
			if (lastClickTime > 0) {
				return;
			} else {
				// Set before the request starts, so a second tap during the request is ignored.
				lastClickTime = System.currentTimeMillis();
				stopRotationAnimation();
				// The tapped view's tag must be the row's VoteMember.
				affirmAgent(witId, (VoteMember) v.getTag());
			}
			break;
		}
	}
}

/*
 * Shows agents loaded from a service for the "type" and "objId" extras, and lets the user call or
 * chat with one of them. initActivityViews connects an AgentListAdapter that reports row actions
 * back to this activity. prepareActivityData runs a "loadAgents" task; on success it stores the
 * result in list and calls updateActivityViews to hand it to the adapter. The adapter's "call" and
 * "chat" actions arrive in onChange, which builds a CallHistory for Callout or a Connection for a
 * GO_CHAT event. type, objId and list are kept across recreation through the instance-state
 * Bundle.
 */
package com.ixvito.mtho2o.user.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.ListView;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.fragment.call.Callout;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.daikan.DaikanAgent;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.adapter.AgentListAdapter;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;

public class AgentSelectionActivity extends ThirdActionBarActivity implements
		OnPropertyChangeListener {
	private String type;
	private String objId;
	private ArrayList<DaikanAgent> list;

	private ListView lvContent;
	private AgentListAdapter adapter;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("type", type);
		outState.putString("objId", objId);
		// list is still null if loading had not finished; Bundle accepts a null Serializable, and
		// restore then yields null again.
		outState.putSerializable("list", list);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		type = savedInstanceState.getString("type");
		objId = savedInstanceState.getString("objId");
		// Unchecked cast back to the ArrayList stored under "list" in onSaveInstanceState.
		list = (ArrayList<DaikanAgent>) savedInstanceState
				.getSerializable("list");
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();

		lvContent = (ListView) findViewById(R.id.lv_content);
		adapter = new AgentListAdapter();
		adapter.setChangeListener(this);
		lvContent.setAdapter(adapter);

	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		XServiceTaskManager manager = new XServiceTaskManager(
				new DefaultPageLoadingProgressIndicator(this));
		XServiceTask task = new XServiceTask("loadAgents") {
			@Override
			protected RequestHandle doInBackground() {
				// The task tag and the request tag are both "loadAgents"; type and objId come from
				// the launching intent or the restored state.
				return ServiceUsages.getDaikanAgents("loadAgents", this, type,
						objId, cityId);
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				// On error the current list is left as it was, and only the standard handler
				// reacts.
				if (result.isError()) {
					StandardErrorHandler.handle(
							AgentSelectionActivity.this, result);
				} else {
					// The cast assumes the service returned an ArrayList of DaikanAgent; any other
					// type throws ClassCastException here.
					list = (ArrayList<DaikanAgent>) result.getData();
					updateActivityViews();
				}
			}
		};
		manager.addTask(task);
		manager.start();
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
		// Before a load succeeds, list is null; the adapter keeps its existing data but is still
		// refreshed below.
		if (list != null) {
			adapter.setData(list);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.ixvito.mtho2o.handheld.user.R.layout.activity_agentselection);
		// getExtras() must not be null, so whoever starts this activity has to supply the extras.
		type = getIntent().getExtras().getString("type");
		objId = getIntent().getExtras().getString("objId");
		updateTitle(getString(com.ixvito.mtho2o.handheld.user.R.string.agentselection_title));
	}

	/**
	 * The PersistableBundle overloads only delegate; this activity's own state goes through the
	 * single-Bundle overloads above.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState,
			PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState,
			PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	public void onChange(String tag, Object source, Object data) {
		// data must be a DaikanAgent for both tags; any other tag is ignored.
		if ("call".equals(tag)) {
			CallHistory callHistory = new CallHistory();
			DaikanAgent agent = (DaikanAgent) data;
			callHistory.setUserId(UserLocal.getInstance().getCurrentUserId());
			// The agent's true name is stored in the district-name field of the call record.
			callHistory.setDistrictName(agent.getTrueName());
			callHistory.setReceiverId(agent.getUserId());
			callHistory.setPic(agent.getUserPic());
			callHistory.setPhoneNum(agent.getMobile());
			Callout.callNumber(this, callHistory);
		} else if ("chat".equals(tag)) {
			Connection conn = new Connection();
			conn.setUserId(UserLocal.getInstance().getCurrentUserId());
			conn.setFriendId(((DaikanAgent)data).getUserId());
			conn.setFriendName(((DaikanAgent)data).getTrueName());
			conn.setFriendPic(((DaikanAgent)data).getUserPic());
			Bundle bundle = new Bundle();
			bundle.putSerializable("connection", conn);
			// No chat screen is started here; the Connection travels under the "connection" key in
			// a GO_CHAT event sent through the app dispatcher.
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", this, bundle));
		}
	}
}

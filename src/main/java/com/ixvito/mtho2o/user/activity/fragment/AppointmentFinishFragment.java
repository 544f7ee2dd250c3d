/*
 * Loads an agent's namecard and shows the agent's picture, name, deal count and inspection count.
 * Call and message actions are offered for that agent. The request uses agentId from the
 * constructor and cityId, which is taken from the hosting activity's intent extras. On failure it
 * hides the agent block and passes the result to the standard error handler. On success it stores
 * namecard and redraws. call and sendMessage build a CallHistory or a Connection from namecard's
 * user info and hand it to Callout or to a GO_CHAT event. The progress button dispatches
 * GO_APPOINTMENT_RECORD and finishes the activity. agentId, cityId and namecard are kept across
 * instance state.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.StatefulFragment;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.fragment.call.Callout;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.agent.AgentNamecard;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import org.apache.commons.lang3.StringUtils;

public class AppointmentFinishFragment extends StatefulFragment implements View.OnClickListener{
	private AgentNamecard namecard;
	private String agentId, cityId;
	private ImageView ivHeadportrait;
	private TextView tvName;
	private TextView tvTurnover;
	private TextView tvVisits;
	private Button btnProgress;
	private View agentInfoView;

	public AppointmentFinishFragment(){
		super();
	}

	public AppointmentFinishFragment(String agentId){
		super();
		this.agentId = agentId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_make_appointment_finish, container, false);
	}

	@Override
	protected void initViews(){
		super.initViews();

		ivHeadportrait = (ImageView) getView().findViewById(R.id.iv_headportrait);
		tvName = (TextView) getView().findViewById(R.id.tv_name);
		tvTurnover = (TextView) getView().findViewById(R.id.tv_turnover);
		tvVisits = (TextView) getView().findViewById(R.id.tv_visits);
		// Both rows share this fragment as their listener; onClick tells them apart by view id.
		getView().findViewById(R.id.ll_call).setOnClickListener(this);
		getView().findViewById(R.id.ll_message).setOnClickListener(this);
		agentInfoView = getView().findViewById(R.id.ll_agent_info);

		Bundle bundle = getActivity().getIntent().getExtras();
		// cityId is only overwritten when extras exist and carry a non-empty value, so a restored
		// cityId survives an intent without one.
		if (bundle != null && !StringUtils.isEmpty(bundle.getString("cityId"))) {
			cityId = bundle.getString("cityId");
		}

		btnProgress = (Button) getView().findViewById(R.id.btn_progress);
		btnProgress.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				// The event gets the activity as its context before finish is called on that same
				// activity.
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_APPOINTMENT_RECORD", getActivity(), null));
				getActivity().finish();
			}
		});
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);

		agentId = savedInstanceState.getString("agentId");
		// The namecard object goes through restoreState, while the two ids use plain Bundle
		// strings, mirroring how onSaveInstanceState writes them.
		namecard = (AgentNamecard) restoreState(savedInstanceState, "namecard");
		cityId = savedInstanceState.getString("cityId");
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		outState.putString("agentId", agentId);
		saveState(outState, "namecard", namecard);
		outState.putString("cityId", cityId);
	}

	@Override
	protected void prepareData(){
		super.prepareData();

		// The task tag and the tag passed to ServiceUsages are the same string, and the task is
		// started as soon as it is added.
		new XServiceTaskManager(new DefaultPageLoadingProgressIndicator(getActivity())).addTask(new XServiceTask("getAgentNamecard"){

			@Override
			public void onFinished(String tag, ServiceResult result){
				if (result.isError()) {
					// Hiding the block keeps the unfilled picture and text views off screen when
					// no namecard arrives.
					agentInfoView.setVisibility(View.GONE);
					StandardErrorHandler.handle(getActivity(), result);
				}
				else {
					namecard = (AgentNamecard) result.getData();
					// updateViews is only called once namecard is set, because it dereferences
					// namecard and its user info without checks.
					updateViews();
				}
			}

			@Override
			protected RequestHandle doInBackground(){
				return ServiceUsages.getAgentNamecard("getAgentNamecard", this, agentId, cityId);
			}
		}).start();
	}

	@Override
	protected void updateViews(){
		super.updateViews();

		// user_placeholder is shown while the picture loads or when it is missing.
		ImageLoader.load(getActivity(), namecard.getUserInfo().getUserPic(), ivHeadportrait, R.drawable.user_placeholder);
		tvName.setText(namecard.getUserInfo().getDisplayName());
		// The count is inserted into the string resource first, and Html.fromHtml then renders any
		// markup in that resource.
		tvTurnover.setText(Html.fromHtml(this.getString(R.string.appointment_select_agent_turnover, namecard.getDealNum())));
		tvVisits.setText(Html.fromHtml(this.getString(R.string.entrust_counter_visits, namecard.getInspecTimes())));
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_message:
			sendMessage();
			break;
		case R.id.ll_call:
			call();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Does nothing until namecard has loaded, since every receiver detail comes from its user info.
	 */
	public void call(){
		if (namecard == null) {
			return;
		}
		CallHistory history = new CallHistory();
		// The receiver details all come from the agent's user info, and the caller's id is turned
		// into a String by concatenation. The agent's display name is stored in the district-name
		// field.
		history.setUserId(""+UserLocal.getInstance().getUser().getUserId());
		history.setDistrictName(namecard.getUserInfo().getDisplayName());
		history.setPhoneNum(namecard.getUserInfo().getMobile());
		history.setPic(namecard.getUserInfo().getUserPic());
		history.setReceiverId(namecard.getUserInfo().getUserId());
		Callout.callNumber(getActivity(), history);
    }
	
	/**
	 * Does nothing until namecard has loaded. The user id is turned into a String by concatenation.
	 */
	public void sendMessage(){
		if (namecard == null) {
			return;
		}
    	Connection conn = new Connection();
    	conn.setUserId(""+UserLocal.getInstance().getCurrent().getUserId());
    	conn.setFriendId(namecard.getUserInfo().getUserId());
    	conn.setFriendName(namecard.getUserInfo().getDisplayName());
    	conn.setFriendPic(namecard.getUserInfo().getUserPic());
    	
		// The Connection travels as a Serializable under the "connection" key of the GO_CHAT
		// event's bundle.
		Bundle bundle = new Bundle();
		bundle.putSerializable("connection", conn);
    	ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", getActivity(), bundle));
	}
}

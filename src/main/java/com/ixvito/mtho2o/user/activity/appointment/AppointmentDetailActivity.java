/*
 * Shows one appointment record by loading three things: the viewing record for witId, the agent's
 * name card and a vote count. The task callbacks store the results in data, agentNameCard and
 * quantity, and the manager's onFinished passes those fields to refreshView. refreshView fills the
 * shared header (history bar, property title, price, location, agent) and hands the status code in
 * witQue to one stage handler, which shows its own panel. A notification tagged
 * APPOINTMENT_DATA_CHANGE marks the screen stale, so the next onResume reloads it. Clicks open a
 * call, a chat, the property or the counselor-change screen.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.fragment.VerticalProgressBarView;
import com.ixvito.mtho2o.fragment.call.Callout;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.agent.AgentNamecard;
import com.ixvito.mtho2o.model.didi.VoteBasic;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.model.prework.WitHistory;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.activity.UserProfileActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AppointmentDetailActivity extends CustomActionBar implements View.OnClickListener, OnPropertyChangeListener {
	private AffirmLookHouseSucceedHandler affirmLookHouseSucceedHandler;
	private AgentNamecard agentNameCard;
	private VerticalProgressBarView bar;
	String buildAreaFormat;
	private CounselorArriceHandler counselorArriceHandler;
	private ViewProp data;
	private ImageView ivAgentPic;
	private ImageView ivImage;
	String layoutFormat;
	private View llCall;
	private View llChange;
	private View llMessage;
	private LookFinishHandler lookFinishHandler;
	String newHouseAreaFormat;
	VerticalProgressBarView prograssBar;
	private String quantity;
	private View rlAgent;
	private RelativeLayout rlHouse;
	private SelectCounselorHandler selectCounselorHandler;
	private SensorManager sensorManager;
	private TextView tvClientName;
	private TextView tvHint;
	private TextView tvPrice;
	private TextView tvStand;
	private TextView tvTitle;
	private View vAffirmLookHouseSucceed;
	private View vCounselorArrive;
	private View vLookFinish;
	private View vSelectCounselor;
	private View vWaitCalling;
	private View vWaitResponse;
	private WaitCallingHandler waitCallingHandler;
	private WaitResponseHandler waitResponseHandler;
	private String witId;
	/**
	 * Set by onChange when a data-change notification arrives; onResume clears it and reloads
	 * once.
	 */
	private boolean dataChange = false;
	
	@Override
	public View getCustomActionBarView() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_title_third, null);
		((TextView)view.findViewById(R.id.tv_title))
		.setText(R.string.appointment_record);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return view;
	}

	public boolean showHomeUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_detail);
		// Registered here and removed in onDestroy, so onChange stays registered for the
		// activity's whole life, including while another screen is on top.
		ActivityManager.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().removeListener(this);
	}
	
	/**
	 * This hook and updateActivityViews each start a full reload, issuing a fresh set of the three
	 * requests.
	 */
	protected void prepareActivityData() {
		super.prepareActivityData();
		loadData();
		
	}
	
	protected void updateActivityViews() {
		super.updateActivityViews();
		loadData();
	}

	protected void onResume() {
		super.onResume();
		// waitResponseHandler doubles as the accelerometer listener, and is registered only while
		// the activity is in the foreground. This relies on initActivityViews having created both
		// the handler and sensorManager.
		sensorManager.registerListener(waitResponseHandler,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		
		// Reloads at most once, however many notifications arrived while the screen was away.
		if(dataChange) {
			dataChange = false;
			loadData();
		}
	}

	protected void onPause() {
		super.onPause();
		if(sensorManager != null && waitResponseHandler !=null) {
			
			sensorManager.unregisterListener(waitResponseHandler);
		}
		
	}
	
	/**
	 * When the manager finishes, refreshView gets whatever the three fields hold. A failed request
	 * leaves its field at the previous value, for example one restored from saved state.
	 */
	public void loadData() {
		new XServiceTaskManager(new DefaultPageLoadingProgressIndicator(this)) {
			@Override
			public void onFinished(Map<String, Object> context) {
				super.onFinished(context);
				refreshView(data, agentNameCard, quantity);
			}
		}
		.addTask(new XServiceTask("getViewPropById") {
			@Override
			protected RequestHandle doInBackground() {
				return ServiceUsages.getViewPropById("getViewPropById", this, witId, AppointmentDetailActivity.this.cityId);
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(AppointmentDetailActivity.this,
							result);
				} else {
					data = (ViewProp) result.getData();
				}
			}

		}).addTask(new XServiceTask("getAgentNamecard") {
			@Override
			protected RequestHandle doInBackground() {
				// Reads the data assigned by the first task's onFinished. When the record has no
				// agent, no request is sent: an empty ServiceResult goes to process and the handle
				// is null.
				if(StringUtils.isEmpty(data.getAgentId())) {
					this.process(this.getTag(), new ServiceResult());
					return null;
				}
				return ServiceUsages.getAgentNamecard("getAgentNamecard", this,
						data.getAgentId(), data.getCityId());
					
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(AppointmentDetailActivity.this,
							result);
				} else {
					// A null payload leaves agentNameCard as it was rather than clearing it.
					if(result.getData() != null) {
						agentNameCard = (AgentNamecard) result.getData();
					}
				}
			}

		}).addTask(new XServiceTask("getVoteBasic") {
			@Override
			protected RequestHandle doInBackground() {
				return ServiceUsages.getVoteBasic("getVoteBasic", this, witId);
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(AppointmentDetailActivity.this,
							result);
				} else {
					// The vote count becomes a string for SelectCounselorHandler: 3 votes gives
					// "3", and a missing VoteBasic gives "0".
					VoteBasic vb = (VoteBasic) result.getData();
					if(vb != null) {						
						quantity = vb.getVoted() + "";
					} else {
						quantity = "0";
					}
				}
			}

		}).start();
	}

	/**
	 * Saves the record id, the last loaded record and the agent card; quantity is not saved, so it
	 * is filled again only by a load.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("witId", witId);
		outState.putSerializable("data", data);
		outState.putSerializable("agentNameCard", agentNameCard);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		witId = savedInstanceState.getString("witId");
		data = (ViewProp) savedInstanceState.getSerializable("data");
		agentNameCard = (AgentNamecard) savedInstanceState
				.getSerializable("agentNameCard");
	}

	protected void initActivityViews() {
		super.initActivityViews();
		// witId is taken from the launching intent's "id" extra only when that extra is present.
		Bundle bundel = getIntent().getExtras();
		if (bundel != null && bundel.getString("id") != null) {
			witId = bundel.getString("id");
		}
		this.tvHint = ((TextView) findViewById(R.id.tv_hint));
		this.ivImage = ((ImageView) findViewById(R.id.iv_image));
		this.tvTitle = ((TextView) findViewById(R.id.tv_title));
		this.tvStand = ((TextView) findViewById(R.id.tv_stand));
		this.tvPrice = ((TextView) findViewById(R.id.tv_price));
		this.bar = ((VerticalProgressBarView) findViewById(R.id.vp_view));
		this.rlHouse = ((RelativeLayout) findViewById(R.id.rl_house));
		this.newHouseAreaFormat = getString(R.string.appointment_new_house_area_title);
		this.buildAreaFormat = getString(R.string.appointment_build_area_title);
		this.layoutFormat = getString(R.string.appointment_second_hand_layout_title);
		tvClientName = (TextView) findViewById(R.id.tv_client_name);
		llCall = findViewById(R.id.ll_call);
		llMessage = findViewById(R.id.ll_message);
		llChange = findViewById(R.id.ll_change);
		ivAgentPic = (ImageView) findViewById(R.id.iv_client_headportrait);
		llCall.setOnClickListener(this);
		llMessage.setOnClickListener(this);
		llChange.setOnClickListener(this);
		rlHouse.setOnClickListener(this);
		ivAgentPic.setOnClickListener(this);
		// Unlike the other stage handlers, this one is created only once. That lets onResume and
		// onPause register and unregister the same sensor listener, and refreshView resets it
		// instead of replacing it.
		waitResponseHandler = new WaitResponseHandler(this);
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
	}

	public void refreshView(ViewProp data, AgentNamecard agentNameCard, String quantity) {
		// Nothing is drawn until a record exists, so if the first request failed and nothing was
		// restored, the screen stays as laid out.
		if (data == null)
			return;
		waitResponseHandler.reset();
		this.data = data;
		this.agentNameCard = agentNameCard;
		// Each history entry becomes one progress-bar item: the remark, a newline, then the
		// creation date.
		List<WitHistory> historyList = data.getHistoryList();
		List<String> list = new ArrayList<String>();
		for (WitHistory history : historyList) {
			list.add(history.getUserRemark() + "\n" + history.getCreateDate());
		}
		this.bar.refreshView(list, 0);
		// For witType 2 the title joins dic name, a layout part and the built area, separated by
		// two spaces. The layout part appears only when CityLocal.isLiveProperty accepts the
		// property type. The location reads "[district] zone".
		if (data.getWitType() == 2l) {
			StringBuffer sb = new StringBuffer();
			sb.append(data.getDicName()+"  ");
			if(CityLocal.getInstance().isLiveProperty(data.getPropertyType())) {
				sb.append(CityLocal.getInstance().getHouseLayout(data.getRoomCount()) + "  ");
			}
			sb.append(CityLocal.getInstance().getBuiltArea(data.getBuiltArea()));
			tvTitle.setText(sb.toString());
			tvStand.setText("["+data.getDistrictName()+"] "+data.getZoneName());
			String priceUnit = CityLocal.getInstance().getPropertyUnit(data.getPropertyType(), data.getSaleType());
			String price = CityLocal.getInstance().getPrice(data.getPropertyType(), data.getSaleType(), data.getPrice(), data.getBuiltArea());
			tvPrice.setText(price + " " + priceUnit);
		}
		if (data.getWitType() == 1l) {
			tvTitle.setText(data.getLinkageName());
			
			// A null or "0" linkage price shows the zero-price text. Any other value is parsed as
			// a number and grouped in thousands, so "1234567" becomes "1,234,567" followed by the
			// price unit.
			if(data.getLinkagePrice() != null && !"0".equals(data.getLinkagePrice())) {
				DecimalFormat df = new DecimalFormat("#,###");
				String price = df.format(Double.parseDouble(data.getLinkagePrice()));
				tvPrice.setText(price + " "
						+ getResources().getString(R.string.property_title_price_unit));
			}
			else {
				tvPrice.setText(R.string.property_new_zero_price);
			}
			tvStand.setText(data.getLinkageAddress());
		}
		// The image and agent name/photo are set before the stage dispatch, so every status shows
		// them; without an agent card, the agent row keeps its previous content.
		ImageLoader.load(this, data.getPicPath(), ivImage, R.drawable.placeholder);
		if(agentNameCard != null) {
			tvClientName.setText(agentNameCard.getUserInfo().getDisplayName());
			ImageLoader.load(this, agentNameCard.getUserInfo().getUserPic(), ivAgentPic, R.drawable.user_placeholder);
		}
		// At most one stage branch runs, chosen by witQue, and each one returns. A code with no
		// branch leaves the stage panels as they were.
		if ("1".equals(data.getWitQue())) { // 等待响应
			waitResponseHandler.refreshView(data);
			return;
		}
		
		if ("4".equals(data.getWitQue())) { // 顾问到达
			// Stage handlers other than wait-response are rebuilt on every refresh, and each looks
			// up its views again.
			counselorArriceHandler = new CounselorArriceHandler(this);
			counselorArriceHandler.refreshView(data, agentNameCard);
			return;
		}
		
		if ("7".equals(data.getWitQue())) { // 选择顾问
			selectCounselorHandler = new SelectCounselorHandler(this);
			selectCounselorHandler.refreshView(data, quantity);
			return;
		}
		if ("2".equals(data.getWitQue())) {// 等待电话
			waitCallingHandler = new WaitCallingHandler(this);
			waitCallingHandler.refreshView(data);
			return;
		}
		
		// Codes "5" and "6" share the finished-viewing panel.
		if("6".equals(data.getWitQue()) || "5".equals(data.getWitQue())) {
			lookFinishHandler = new LookFinishHandler(this);
			lookFinishHandler.refreshView(data, agentNameCard);
			return;
		}
		
		if ("3".equals(data.getWitQue())) {// 约看成功
			affirmLookHouseSucceedHandler = new AffirmLookHouseSucceedHandler(this);
			affirmLookHouseSucceedHandler.refreshView(data);
			return;
		}
		if ("8".equals(data.getWitQue())) {// 完成
			// Status "8" closes this screen instead of showing a panel.
			finish();
			return;
		}
	}

	public void onClick(View v) {
		// Until a load has brought the viewing (and, to call or message, its agent's card) the
		// panels are empty and there is nothing to open.
		if (data == null)
			return;
		// Calling and messaging need the agent card for the name and number; without one, these
		// taps do nothing.
		if (v.getId() == R.id.ll_call) {
			if (agentNameCard == null)
				return;
			// The agent's display name goes into the history's district-name field, alongside the
			// picture, mobile number and user id, and Callout places the call.
			CallHistory history = new CallHistory();
			history.setUserId(UserLocal.getInstance().getCurrentUserId());
			history.setDistrictName(agentNameCard.getUserInfo().getDisplayName());
			history.setPic(agentNameCard.getUserInfo().getUserPic());
			history.setPhoneNum(agentNameCard.getUserInfo().getMobile());
			history.setReceiverId(agentNameCard.getUserInfo().getUserId());
			Callout.callNumber(this, history);
		} else if (v.getId() == R.id.ll_message) {
			if (agentNameCard == null)
				return;
			Connection conn = new Connection();
			conn.setUserId("" + UserLocal.getInstance().getCurrentUserId());
			conn.setFriendId("" + this.data.getAgentId());
			conn.setFriendName(agentNameCard.getUserInfo().getDisplayName());
			Bundle bundle = new Bundle();
			bundle.putSerializable("connection", conn);
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", this, bundle));
		} else if (v.getId() == R.id.rl_house) {
			Bundle bundle = new Bundle();
			// id starts as objId. For witType 1 it is overwritten with the linkage id and the
			// property screen opens. For witType 2 it is set to objId again, with sale type, city
			// and dic name, for the second-property screen. Any other type dispatches nothing.
			bundle.putString("id", data.getObjId());
			if (1 == data.getWitType()) {
				bundle.putSerializable("id", data.getLinkageId());
				bundle.putString("title", data.getLinkageName());
				bundle.putBoolean("is_recommendation", false);
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_PROPERTY", this, bundle));
			} else if (2 == data.getWitType()) {
				bundle.putString("PROPERTY_SALE_TYPE", data.getSaleType());
				bundle.putBoolean("is_recommendation", false);
				bundle.putString("id", data.getObjId());
				bundle.putString("cityId", data.getCityId());
				bundle.putString("title", data.getDicName());
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_SECOND_PROPERTY", this, bundle));
			}
		} else if(v.getId() == R.id.ll_change) {
			// Sends the tag that onChange listens for before the change screen opens, so a
			// registered instance of this activity marks itself stale and reloads on its next
			// onResume.
			ActivityManager.getInstance().notifyDataChange("APPOINTMENT_DATA_CHANGE", null);
			Bundle bundle = new Bundle();
			bundle.putString("witId", data.getWitId() + "");
			bundle.putBoolean("appointment", true);
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_UPDATE_COUNSELOR_CAUSE", this, bundle));
		}
	}
	
	/**
	 * Other tags are ignored, and the reload waits for onResume rather than running while the
	 * screen is hidden.
	 */
	public void onChange(String tag, Object source, Object data) {
		if("APPOINTMENT_DATA_CHANGE".equals(tag)) {
			dataChange = true;
		}
		
	}
	/**
	 * Uses the record's agent id and name, so it does not need the agent card; it does nothing
	 * until a record is loaded.
	 */
	public void clientClick(View v) {
		if (data == null)
			return;
		Bundle bundle = new Bundle();
		bundle.putString("id", data.getAgentId());
		bundle.putString("title", data.getAgentName());
		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}

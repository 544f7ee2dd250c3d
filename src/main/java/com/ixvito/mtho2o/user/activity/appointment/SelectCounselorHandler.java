/*
 * Shows the choose-a-counselor stage of the appointment detail screen. refreshView fills in the
 * hint, booking date and number of candidate counselors, then hides the agent row and every other
 * stage panel. The select button broadcasts APPOINTMENT_DATA_CHANGE, so listening screens reload
 * later, and dispatches GO_APPOINTMENT to resume the booking flow for this appointment.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.event.Event;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.user.ThisApp;

public class SelectCounselorHandler {
	
	// 携带的数据
	private ViewProp data;
	
	private AppointmentDetailActivity activity;
	
	// Y1
	private TextView tvHint;
	
	// Y2
	private TextView tvLookHouseTime;
	
	// Y3
	private TextView tvQuantity;
	
	// Y4
	private Button btnSelect;
	
	// 预约流程中Y处的视图
	private View rlAgent;
	private View vWaitResponse;
	private View vSelectCounselor;
	private View vCounselorArrive;
	private View vWaitCalling;
	private View vAffirmLookHouseSucceed;
	private View vLookFinish;
	
	
	public SelectCounselorHandler(AppointmentDetailActivity activity) {
		this.activity = activity;
		
		tvHint = (TextView) this.activity.findViewById(R.id.tv_hint);
		tvLookHouseTime = (TextView) this.activity.findViewById(R.id.tv_look_house_time);
		tvQuantity = (TextView) this.activity.findViewById(R.id.tv_quantity);
		btnSelect = (Button) this.activity.findViewById(R.id.btn_select);
		
		vSelectCounselor = this.activity.findViewById(R.id.ll_select_counselor);
		rlAgent = this.activity.findViewById(R.id.rl_agent);
		vWaitResponse = this.activity.findViewById(R.id.ll_wait_response);
		vCounselorArrive = this.activity.findViewById(R.id.ll_counselor_arrive);
		vWaitCalling = this.activity.findViewById(R.id.ll_wait_calling);
		vAffirmLookHouseSucceed = this.activity.findViewById(R.id.ll_affirm_look_house_succeed);	
		vLookFinish = this.activity.findViewById(R.id.ll_look_finish);
	}
	
	/**
	 * 刷新页面
	 * @param data 预约数据
	 * @param quantity 备选顾问数量
	 */
	public void refreshView(ViewProp data, String quantity) {
		// Stored for the click listener, which reads witId and cityId when the button is pressed.
		this.data = data;
		
		tvHint.setText(this.activity.getString(R.string.appointment_select_counselor_title));
		tvLookHouseTime.setText(data.getConBookDate());
		
		vSelectCounselor.setVisibility(View.VISIBLE);
		// A new listener instance replaces the previous one on each refresh, so only one is ever
		// active.
		btnSelect.setOnClickListener(new btnSelectOnClickListener());
		tvQuantity.setText(quantity);
		// quantity must not be null. A count of "0" makes the button unclickable, since there is
		// no counselor to pick.
		if(quantity.equals("0"))
			btnSelect.setClickable(false);
		// 根据主流程隐藏
		rlAgent.setVisibility(View.GONE);
		vWaitResponse.setVisibility(View.GONE);
		vCounselorArrive.setVisibility(View.GONE);
		vWaitCalling.setVisibility(View.GONE);
		vAffirmLookHouseSucceed.setVisibility(View.GONE);
		vLookFinish.setVisibility(View.GONE);
		
	}
	
	class btnSelectOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			
			ActivityManager.getInstance()
					.notifyDataChange("APPOINTMENT_DATA_CHANGE", null);
			
			Bundle bundle = new Bundle();
    		// witId, FLOW_RESUME and cityId tell the appointment flow which booking to continue
    		// and in which mode.
    		bundle.putString("witId", data.getWitId() + "");
    		bundle.putString("flowId", AppointmentFlowManager.FLOW_RESUME);
    		bundle.putString("cityId", data.getCityId());
    		
    		ThisApp.defaultDispatcher.dispatch(Event.make("GO_APPOINTMENT", activity, bundle));
		}
	}
}

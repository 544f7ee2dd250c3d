/*
 * Shows the waiting-for-a-call stage of an appointment screen. The constructor looks up the hint
 * text and the six stage panels once. refreshView then sets the hint to the waiting-for-call
 * title, shows only the wait-calling panel and hides the other five.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.view.View;
import android.widget.TextView;

import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.prework.ViewProp;

public class WaitCallingHandler {

	private AppointmentDetailActivity activity;
	private TextView tvHint;
	private View vWaitCalling;
	private View vCounselorArrive;
	private View vWaitResponse;
	private View vSelectCounselor;
	private View vAffirmLookHouseSucceed;
	private View vLookFinish;

	/**
	 * The activity's layout holding these ids must already be set, or findViewById returns null
	 * and refreshView fails on the first setVisibility.
	 */
	public WaitCallingHandler(AppointmentDetailActivity activity) {
		this.activity = activity;
		tvHint=(TextView) activity.findViewById(R.id.tv_hint);
		vWaitCalling=activity.findViewById(R.id.ll_wait_calling);
		vCounselorArrive=activity.findViewById(R.id.ll_counselor_arrive);
		vWaitResponse=activity.findViewById(R.id.ll_wait_response);
		vSelectCounselor=activity.findViewById(R.id.ll_select_counselor);
		vAffirmLookHouseSucceed=activity.findViewById(R.id.ll_affirm_look_house_succeed);
		vLookFinish=activity.findViewById(R.id.ll_look_finish);
	}

	public void refreshView(ViewProp data) {
		tvHint.setText(activity.getString(R.string.appointment_wait_calling_title));
		vWaitCalling.setVisibility(View.VISIBLE);
		vWaitResponse.setVisibility(View.GONE);
		vSelectCounselor.setVisibility(View.GONE);
		vCounselorArrive.setVisibility(View.GONE);
		vAffirmLookHouseSucceed.setVisibility(View.GONE);
		vLookFinish.setVisibility(View.GONE);
	}
}

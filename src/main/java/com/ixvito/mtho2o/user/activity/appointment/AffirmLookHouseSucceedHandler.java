/*
 * Shows the viewing-booked stage of an appointment on the detail screen. The constructor finds the
 * hint text, the six stage panels and the booking-time label in the activity's layout. refreshView
 * then sets the hint and the booking date, shows this stage's panel and hides the other five.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.view.View;
import android.widget.TextView;

import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.prework.ViewProp;

public class AffirmLookHouseSucceedHandler {

	private AppointmentDetailActivity activity;

	private TextView tvHint;
	private TextView tvLookHouseTime;

	private View vWaitResponse;
	private View vSelectCounselor;
	private View vWaitCalling;
	private View vAffirmLookHouseSucceed;
	private View vCounselorArrive;
	private View vLookFinish;

	public AffirmLookHouseSucceedHandler(AppointmentDetailActivity activity) {
		this.activity = activity;
		tvHint = (TextView) activity.findViewById(R.id.tv_hint);
		vAffirmLookHouseSucceed = activity.findViewById(R.id.ll_affirm_look_house_succeed);
		vWaitResponse = activity.findViewById(R.id.ll_wait_response);
		vSelectCounselor = activity.findViewById(R.id.ll_select_counselor);
		vWaitCalling = activity.findViewById(R.id.ll_wait_calling);
		vCounselorArrive = activity.findViewById(R.id.ll_counselor_arrive);
		vLookFinish = activity.findViewById(R.id.ll_look_finish);
		
		// The time label is looked up inside this stage's panel rather than in the whole activity
		// layout.
		tvLookHouseTime = (TextView) vAffirmLookHouseSucceed.findViewById(R.id.tv_look_house_time);
		

	}

	/**
	 * Expects non-null data, which the caller checks before choosing this stage; hiding every
	 * other panel leaves only this stage visible, whichever stage was shown before.
	 */
	public void refreshView(ViewProp data) {
		tvHint.setText(activity.getString(R.string.ready_look_house));
		tvLookHouseTime.setText(data.getConBookDate());
		vAffirmLookHouseSucceed.setVisibility(View.VISIBLE);
		vWaitResponse.setVisibility(View.GONE);
		vSelectCounselor.setVisibility(View.GONE);
		vWaitCalling.setVisibility(View.GONE);
		vCounselorArrive.setVisibility(View.GONE);
		vLookFinish.setVisibility(View.GONE);
	}

}

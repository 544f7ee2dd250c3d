/*
 * Puts AppointmentDetailActivity into its counselor-arrived state and handles confirming the
 * viewing. refreshView shows the booked viewing time and the arrive panel, hides five other
 * panels, and wires the finish button. A click broadcasts APPOINTMENT_DATA_CHANGE, sends
 * confViewHouse for the order's witId and city, and reloads the activity's data on success or
 * reports the error. When the task manager finishes, it clears this user's stored records for that
 * order.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.appointment.db.AppointmentDbHelper;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.agent.AgentNamecard;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.Map;

public class CounselorArriceHandler {
	private AppointmentDetailActivity activity;
	
	private View vCounselorArrive;
	private View vWaitResponse;
	private View vSelectCounselor;
	private View vWaitCalling;
	private View vAffirmLookHouseSucceed;
	private View vLookFinish;
	
	private TextView tvHint;
	private Button btnFinish;
	
	private TextView tvLookHouseTime;
	
	private AgentNamecard agentNamecard;
	private LookFinishHandler lookFinishHandler;
	
	private ViewProp data;
	
	/**
	 * Looks the views up once, so the activity's layout must already hold these ids;
	 * tv_look_house_time is searched for inside the arrive panel.
	 */
	public CounselorArriceHandler(AppointmentDetailActivity activity) {
		this.activity = activity;
		
		tvHint  = (TextView) activity.findViewById(R.id.tv_hint);
		btnFinish  = (Button) activity.findViewById(R.id.btn_finish);
		
		vCounselorArrive  = activity.findViewById(R.id.ll_counselor_arrive);
		vWaitResponse  = activity.findViewById(R.id.ll_wait_response);
		vSelectCounselor  = activity.findViewById(R.id.ll_select_counselor);
		vWaitCalling  = activity.findViewById(R.id.ll_wait_calling);
		vAffirmLookHouseSucceed  = activity.findViewById(R.id.ll_affirm_look_house_succeed);
		vLookFinish  = activity.findViewById(R.id.ll_look_finish);
		
		tvLookHouseTime = (TextView) vCounselorArrive.findViewById(R.id.tv_look_house_time);
	}
	
	/**
	 * Must run before the button is clicked, since the click listener reads the data stored here.
	 */
	public void refreshView(ViewProp data,AgentNamecard agentNamecard) {
		this.data = data;
		this.agentNamecard = agentNamecard;
		
		tvHint.setText(activity.getString(R.string.appointment_counselor_arrive_title));
		
		tvLookHouseTime.setText(data.getConBookDate());
		
		vCounselorArrive.setVisibility(View.VISIBLE);
		btnFinish.setOnClickListener(btnFinishOnClickListener);
		
		vWaitResponse.setVisibility(View.GONE);
		
		vSelectCounselor.setVisibility(View.GONE);
		
		
		vWaitCalling.setVisibility(View.GONE);
		
		vAffirmLookHouseSucceed.setVisibility(View.GONE);
		
		vLookFinish.setVisibility(View.GONE);
	}
	
	//btnFinish 确认看房成功 点击事件
    public View.OnClickListener btnFinishOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sent before the request starts, so listeners hear of a change whether or not the
			// confirmation succeeds.
			ActivityManager.getInstance().notifyDataChange("APPOINTMENT_DATA_CHANGE",null);
			
			XServiceTaskManager taskManager  = new XServiceTaskManager(new DefaultProgressIndicator(activity,activity.getString(R.string.loading_title))){
				// The manager's onFinished calls super first and then clears the records; the
				// task's own onFinished below handles the server result.
				@Override
				public void onFinished(Map<String, Object> context) {
					super.onFinished(context);
					AppointmentDbHelper dbHelper = new AppointmentDbHelper(activity);
					dbHelper.clear(""+UserLocal.getInstance().getUser().getUserId(), ""+data.getWitId());
					dbHelper.close();
				}
			};
			
			XServiceTask task  = new XServiceTask<String>("confViewHouse") {
				@Override
				public void onFinished(String taskTag, ServiceResult result) {
					if(result.isError()){
						StandardErrorHandler.handle(activity, result);
					}else{
						// On success, the activity's prepareActivityData runs again to reload the
						// detail screen.
						activity.prepareActivityData();
					}
				}
				
				@Override
				protected RequestHandle doInBackground() {
					
					return ServiceUsages.confViewHouse("confViewHouse", this,""+data.getWitId(),data.getCityId());
				}
			};
			taskManager.addTask(task);
			
			taskManager.start();
		}
	};

	
	
}

/*
 * Shows the finished-viewing stage of the appointment detail screen and collects or displays the
 * user's rating of the counselor. The constructor finds every view once and binds the submit
 * button. Each call to refreshView stores the appointment, hides the other stage panels and shows
 * the finish panel. If the appointment already has a satisfaction record, its three scores and
 * remark are shown read-only. Otherwise the form is reset for new input. Submitting first
 * broadcasts a data-change event, then posts the rating; when the task manager finishes, the
 * activity reloads its data.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.appointment.db.AppointmentDbHelper;
import com.ixvito.mtho2o.fragment.score.ScoreView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.agent.AgentNamecard;
import com.ixvito.mtho2o.model.entrust.Intput4RateOurService;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.model.prework.WitSatisfact;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.Map;

public class LookFinishHandler {
	
	private AppointmentDetailActivity activity;
	/**
	 * Set by refreshView; the submit listener reads it, so refreshView must run before the button
	 * can be used.
	 */
	private ViewProp data;
	
	private View vWaitResponse;
	private View vSelectCounselor;
	private View vWaitCalling;
	private View vAffirmLookHouseSucceed;
	private View vCounselorArrive;
	private View vLookFinish;
	
	// Y1
	private TextView title;
	
	// Y2
	private TextView finishedTime;
	
	// Y3
	private View llChange;
	
	// Y3-1
	ScoreView svZYCD;
	// Y3-2
	ScoreView svFUTD;
	// Y3-3
	ScoreView svSXHJ;
	// Y3-4
	private EditText etContent;
	// Y3-5
	private Button btnFinish;
	// 评分提示语（由系统代为评分时显示对应提示）
	private TextView tvGradeTitle;
	
	private AgentNamecard agent;
	
	public LookFinishHandler(AppointmentDetailActivity activity) {
		this.activity = activity;
		
		vWaitResponse = this.activity.findViewById(R.id.ll_wait_response);
		vSelectCounselor = this.activity.findViewById(R.id.ll_select_counselor);
		vWaitCalling = this.activity.findViewById(R.id.ll_wait_calling);
		vAffirmLookHouseSucceed = this.activity.findViewById(R.id.ll_affirm_look_house_succeed);
		vCounselorArrive = this.activity.findViewById(R.id.ll_counselor_arrive);
		vLookFinish = this.activity.findViewById(R.id.ll_look_finish);
		
		title = (TextView) this.activity.findViewById(R.id.tv_hint);
		
		// Searched inside the finish panel, not the whole activity, because SelectCounselorHandler
		// looks up the same id activity-wide and findViewById returns the first match in the tree.
		finishedTime = (TextView) vLookFinish.findViewById(R.id.tv_look_house_time);
		
		llChange = this.activity.findViewById(R.id.ll_change);
		
		svZYCD = (ScoreView) vLookFinish.findViewById(R.id.sv_zycd);
		svFUTD = (ScoreView) vLookFinish.findViewById(R.id.sv_futd);
		svSXHJ = (ScoreView) vLookFinish.findViewById(R.id.sv_sxhj);
		etContent = (EditText) vLookFinish.findViewById(R.id.et_content);
		btnFinish = (Button) vLookFinish.findViewById(R.id.btn_finish);
		tvGradeTitle = (TextView) vLookFinish.findViewById(R.id.tv_grade_title);
		
		// Bound once here, so repeated refreshView calls never stack listeners.
		btnFinish.setOnClickListener(onSummite);
	}
	
	public void refreshView(ViewProp data, AgentNamecard agent) {
		this.data = data;
		this.agent = agent;

		// INVISIBLE hides the change control but keeps its space in the layout.
		llChange.setVisibility(View.INVISIBLE);
		
		// 根据主流程隐藏
		vWaitResponse.setVisibility(View.GONE);
		vSelectCounselor.setVisibility(View.GONE);
		vWaitCalling.setVisibility(View.GONE);
		vAffirmLookHouseSucceed.setVisibility(View.GONE);
		vCounselorArrive.setVisibility(View.GONE);
		vLookFinish.setVisibility(View.VISIBLE);
		
		// "6" is the same value the successful submit writes into witQue, so a rated appointment
		// gets the finished title and any other value gets the awaiting-rating title.
		if("6".equals(data.getWitQue()))
		{
			title.setText(R.string.appointment_finished_title);
		}else
		{
			title.setText(R.string.appointment_wait_estimate_title);
		}
		
		finishedTime.setText(activity.getResources().getString(R.string.appointment_look_house_time, data.getConBookDate()));
		
		// A non-empty satisfaction list means a rating already exists. Only the first entry is
		// shown, the inputs are locked and the submit button is removed.
		if (data.getSatisfactList() != null && data.getSatisfactList().size() > 0) {
			svZYCD.setEnabled(false);
			svFUTD.setEnabled(false);
			svSXHJ.setEnabled(false);
			etContent.setEnabled(false);
			btnFinish.setVisibility(View.GONE);
			
			WitSatisfact satisfact = data.getSatisfactList().get(0);
			// The stored points must be numeric strings; Integer.parseInt throws on null or
			// non-numeric text.
			svZYCD.setScore(activity.getString(R.string.client_assess_type_zycd), Integer.parseInt(satisfact.getSatisfactPoint()));
			svFUTD.setScore(activity.getString(R.string.client_assess_type_fwtd), Integer.parseInt(satisfact.getAttitudePoint()));
			svSXHJ.setScore(activity.getString(R.string.client_assess_type_sxhj), Integer.parseInt(satisfact.getAbilityPoint()));
			etContent.setText(satisfact.getRemark());
		
			// A userId of "-1" selects the system-rated hint instead of the rating-history hint.
			if("-1".equals(data.getUserId())){
				tvGradeTitle.setText(R.string.appointment_finish_grade_by_system_hint);
			}
			else{
				tvGradeTitle.setText(R.string.appointment_finish_grade_history_hint);
			}
			
		} else {
			// New rating: every score starts at 0, which the submit check treats as not yet rated.
			svZYCD.setEnabled(true);
			svFUTD.setEnabled(true);
			svSXHJ.setEnabled(true);
			
			svZYCD.setScore(activity.getString(R.string.client_assess_type_zycd), 0);
			svFUTD.setScore(activity.getString(R.string.client_assess_type_fwtd), 0);
			svSXHJ.setScore(activity.getString(R.string.client_assess_type_sxhj), 0);
			etContent.setText(null);
		
			tvGradeTitle.setText(R.string.appointment_finish_grade_hint);
		}		
	}
	
		
	public View.OnClickListener onSummite = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A score of 0 is the unset value from refreshView, so all three stars must be chosen
			// before anything is sent.
			if(svZYCD.getScore() == 0||svFUTD.getScore()==0||svSXHJ.getScore()==0)
			{
				Toast.makeText(LookFinishHandler.this.activity, "您还没有打分哦", Toast.LENGTH_SHORT).show();
			}else
			{
				// 使用最新数据
				ActivityManager.getInstance().notifyDataChange("APPOINTMENT_DATA_CHANGE", null);
							
				// The progress dialog covers the request. The onFinished override then reloads the
				// detail activity's data.
				XServiceTaskManager taskManager = new XServiceTaskManager(new DefaultProgressIndicator(activity, activity.getString(R.string.loading_title))) {
								
					@Override
					public void onFinished(Map<String, Object> context) {
						super.onFinished(context);
									
						// 重新拉取数据
						activity.prepareActivityData();
					}
				};
							
				XServiceTask taskRateOurService = new XServiceTask("rateOurService")
				{
					@Override
					protected RequestHandle doInBackground() {
						// Each score is sent as a decimal string. FUTD maps to attitude, ZYCD to
						// satisfaction and SXHJ to ability, the same pairing refreshView uses when
						// it reads a saved rating back.
						Intput4RateOurService inParamter = new Intput4RateOurService();
						inParamter.setAgentId(data.getAgentId());
						inParamter.setType("1");
						inParamter.setWitId(data.getWitId()+"");
						inParamter.setAttitudePoint(svFUTD.getScore()+"");
						inParamter.setSatisfactPoint(svZYCD.getScore()+"");
						inParamter.setAbilityPoint(svSXHJ.getScore()+"");
						
						//评论项可以不填写
						if(etContent.getText()!=null)
						{
							inParamter.setUserComment(etContent.getText().toString());
						}
						// The appointment's cityId goes with the call, as with the other
						// appointment services.
						return ServiceUsages.rateOurService("rateOurService", this, inParamter, data.getCityId());
					}
					
					@Override
					public void onFinished(String tag, ServiceResult result) {
						// On error the inputs stay enabled, so the user can resubmit.
						if (result.isError()) {
							StandardErrorHandler.handle(activity, result);
						} else {
							// The local appointment record for this user and witId is cleared. The
							// helper is opened and closed within this one step.
							AppointmentDbHelper dbHelper = new AppointmentDbHelper(activity);
							dbHelper.clear(UserLocal.getInstance().getUser().getUserId()+"",data.getWitId()+"");
							dbHelper.close();
							
							// This mirrors locally the finished state that refreshView checks, and
							// locks the form without waiting for the reload.
							data.setWitQue("6");
							btnFinish.setVisibility(View.GONE);
														
							svZYCD.setEnabled(false);
							svFUTD.setEnabled(false);
							svSXHJ.setEnabled(false);
							etContent.setEnabled(false);
							
						}
					}
					
				};
				taskManager.addTask(taskRateOurService).start();
			}
		}
	};
}

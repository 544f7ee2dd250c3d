/*
 * Collects a required first and an optional second appointment time, then creates a reservation
 * order. Tapping either time label marks it selected and opens a TimeWheelView in a bottom popup;
 * each wheel change is written to whichever label is selected. The next-step button checks that a
 * first time exists, then posts the times, the intent extras read in initViews and the agent id
 * from the AppointmentListener. On success, the returned order id is passed on with current
 * through goNextWithWitId. A one-second guard and a disabled button keep a second order from being
 * sent while the first is in progress.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.navisdk.util.common.StringUtils;
import com.eagletsoft.mobi.common.fragment.StatefulFragment;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.wheel.TimeWheelView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.vote.Input4CreateViewItem;
import com.ixvito.mtho2o.user.activity.appointment.AppointmentListener;
import com.ixvito.mtho2o.user.service.ServiceUsages;

public class AppointmentApplyTimeFragment extends StatefulFragment {

	TimeWheelView timeWheelView;
	TextView firstTimeView, secondTimeView;
	PopupWindow popupWindow;
	String firstTitleFormat, secondTitleFormat;
	String firstApplyTime, secondApplyTime;
	Button btnConfirm;
	private String saleType;
	private String dicId;
	private String dicName;
	private int witType;
	private String objId;
	private String cityId;
	/**
	 * Time of the last accepted submit in milliseconds; starting at 0 means the first tap always
	 * passes the one-second check.
	 */
	private long lastClick = 0;
    private AppointmentListener applyTimeListener;
	/**
	 * Opaque value handed back unchanged to the listener with the created order id.
	 */
	private String current;
	private String currentTime;
	private DefaultPageLoadingProgressIndicator pageIndicator;
	
	/**
	 * Android uses the no-argument constructor when it recreates a fragment, which leaves current
	 * and applyTimeListener null.
	 */
	public AppointmentApplyTimeFragment() {
	}
	
	/**
	 * The listener supplies the invited agent id and receives the result, so screens should create
	 * this fragment through this constructor.
	 */
	public AppointmentApplyTimeFragment(String current, AppointmentListener listener) {
		this.current = current;
		this.applyTimeListener = listener;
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
		return inflater.inflate(R.layout.fragment_make_appointment_time,
				container, false);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void initViews() {
		super.initViews();
		
		// One wheel view serves both time labels; which label it updates depends only on their
		// selection state.
		timeWheelView = new TimeWheelView(getActivity());
		firstTitleFormat = getResources().getString(
				R.string.appointment_first_apply_time);
		secondTitleFormat = getResources().getString(
				R.string.appointment_second_apply_time);
		firstTimeView = (TextView) getView().findViewById(R.id.tv_first_time);
		secondTimeView = (TextView) getView().findViewById(R.id.tv_second_time);
		btnConfirm = (Button) getView().findViewById(R.id.btn_next_step);
		btnConfirm.setOnClickListener(onClickListner);
		firstTimeView.setOnClickListener(onClickListner);
		secondTimeView.setOnClickListener(onClickListner);
		timeWheelView.setOnTimeWhellChangeListner(onTimeWhellChangeListner);
		timeWheelView.setOnConfirmListner(onWheelConfirm);
		// All request parameters except the times and agent come from the hosting activity's
		// intent extras, read once here.
		Bundle extras = getActivity().getIntent().getExtras();
		objId = extras.getString("objId");
		saleType = extras.getString("saleType");
		dicId = extras.getString("dicId");
		dicName = extras.getString("dicName");
		witType = extras.getInt("witType");
		cityId = extras.getString("cityId");
		pageIndicator = new DefaultPageLoadingProgressIndicator(getActivity());
	}

	/**
	 * Only closes the popup; the chosen time was already stored by the wheel change listener as
	 * the wheel moved.
	 */
	private View.OnClickListener onWheelConfirm = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	};

	/**
	 * The popup is built on first use and then reused, so the dismiss listener and styling are set
	 * only once.
	 */
	private void showPopupWindow() {
		if (popupWindow == null) {
			popupWindow = new PopupWindow(timeWheelView,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Each dismissal restores the dimmed activity window to full opacity, whether the user
			// confirmed or tapped outside.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams lp = getActivity().getWindow()
							.getAttributes();
					lp.alpha = 1f;
					getActivity().getWindow().setAttributes(lp);
				}
			});
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow
					.setAnimationStyle(com.ixvito.mtho2o.R.style.popupWindowSlide);
			// A non-null background together with outside-touchable lets a tap outside the popup
			// dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

		}

		// The isShowing guard keeps a repeat tap from dimming and showing the popup a second time;
		// the window is dimmed to 0.3 while the popup is open.
		if (!popupWindow.isShowing()) {
			WindowManager.LayoutParams lp = getActivity().getWindow()
					.getAttributes();
			lp.alpha = 0.3f;
			getActivity().getWindow().setAttributes(lp);
			popupWindow.showAtLocation((View) getView().findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	private TimeWheelView.OnTimeWhellChangeListner onTimeWhellChangeListner = new TimeWheelView.OnTimeWhellChangeListner() {

		@Override
		public void OnTimeWhellChange(String text) {

			// If the first label is not selected, the value goes to the second time; the popup
			// opens only from a label tap, which always selects one of the two.
			if ((firstTimeView.isSelected())) {
				firstTimeView.setText(String.format(firstTitleFormat, text));
				firstApplyTime = text;
			} else {
				secondTimeView.setText(String.format(secondTitleFormat, text));
				secondApplyTime = text;
			}

		}
	};

	private View.OnClickListener onClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.tv_first_time) {
				firstTimeView.setSelected(true);
				secondTimeView.setSelected(false);

				showPopupWindow();

			} else if (id == R.id.tv_second_time) {
				firstTimeView.setSelected(false);
				secondTimeView.setSelected(true);
				showPopupWindow();
			} else if (id == R.id.btn_next_step) {
				// Only the first time is required; secondApplyTime stays null if the user never
				// picked it.
				if (StringUtils.isEmpty(firstApplyTime)) {
					Toast.makeText(getActivity(),
							getString(R.string.first_apply_time),
							Toast.LENGTH_SHORT).show();
					return;
				}
				createOrder();
			}
		}
	};

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void prepareData() {
		super.prepareData();
	}

	@Override
	protected void updateViews() {
		super.updateViews();
	}

	private void createOrder() {
        // ignore repeated taps within one second
        if(lastClick +1000 <= System.currentTimeMillis()) {
            lastClick = System.currentTimeMillis();
            // The invited agent id is read on the tap, before the task starts, so later selection
            // changes do not affect this request.
            String inviteAgentId = this.applyTimeListener.getSelection();
            new XServiceTaskManager(pageIndicator)
                    .addTask(new XServiceTask("createReservationOrder") {
                        @Override
                        public void onFinished(String tag, ServiceResult result) {
                            // The button is re-enabled and relabelled on both error and success,
                            // undoing the state set after start().
                            btnConfirm.setEnabled(true);
                            btnConfirm.setText(R.string.next_step);
                            if (result.isError()) {
                                StandardErrorHandler.handle(AppointmentApplyTimeFragment.this.getActivity(), result);
                            } else {
                                // The result data is cast to String and passed on as the new
                                // order's id.
                                applyTimeListener.goNextWithWitId(current, (String) result.getData());
                            }
                        }

                        @Override
                        protected RequestHandle doInBackground() {
                            Input4CreateViewItem input = new Input4CreateViewItem();
                            input.setObjId(objId);
                            input.setSaleType(saleType);
                            input.setWitType(witType);
                            input.setFstBookDate(firstApplyTime);
                            input.setSecBookDate(secondApplyTime);
                            input.setDicID(dicId);
                            input.setDicName(dicName);
                            // An empty agent id sends isInvite 0 with no agent id; otherwise the
                            // agent id is sent with isInvite 1.
                            if (org.apache.commons.lang3.StringUtils.isEmpty(inviteAgentId)) {
                                input.setIsInvite(0);
                            } else {
                                input.setAgentId(inviteAgentId);
                                input.setIsInvite(1);
                            }
                            return ServiceUsages.createReservationOrder("createReservationOrder", this, input, cityId);
                        }
                    }).start();
            // Disabling the button together with the one-second guard above keeps a second order
            // from being sent while this one is in progress.
            btnConfirm.setEnabled(false);
            btnConfirm.setText("\u63d0\u4ea4\u4e2d");
        }
	}
}

/*
 * Drives the waiting-for-response panel of an appointment. refreshView shows that panel, hides the
 * others and sets up a button that a strong sensor reading can also trigger. A press or a shake
 * sends a request through ServiceUsages.aWaveResend and then keeps the button disabled for ten
 * minutes, showing an mm:ss countdown that the handler refreshes once a second. The last send time
 * is stored per user and appointment id through AppointmentDbHelper, so the cooldown outlasts the
 * screen, while timeToEnable holds its end in memory. Presses and shakes do nothing until
 * refreshView has set data.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.appointment.db.AppointmentDbHelper;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.text.SimpleDateFormat;
import java.util.Map;

public class WaitResponseHandler implements SensorEventListener {

	/**
	 * Cooldown between sends in milliseconds: 600000 ms is ten minutes, added to the stored last
	 * send time to give timeToEnable.
	 */
	private static final long nextSharke = 600000L;

	private AppointmentDetailActivity activity;
	private TextView tvHint;
	private View llWaitResponse;
	private RelativeLayout rlAgent;
	private View llSelectCounselor;
	private View llWaitCalling;
	private View llAffirmLookHouseSucceed;
	private View llCounselorArrive;
	private View llLookFinish;
	private View llSharkeItOff;
	private TextView tvSharkeTitle;
	private Vibrator vibrator;
	private ViewProp data;
	/**
	 * Epoch milliseconds at which the button becomes usable again; the starting zero is already in
	 * the past, so the button begins enabled.
	 */
	private long timeToEnable = 0;
	/**
	 * Time of the last accepted press or shake, shared by the click listener and onSensorChanged
	 * so both obey one one-second debounce.
	 */
	private Long lastClick = 0L;
	private Notification notification;
	NotificationManager manger;
	private SimpleDateFormat df;

	public WaitResponseHandler(AppointmentDetailActivity activity) {
		this.activity = activity;
		this.df = new SimpleDateFormat("HH:mm");
		tvHint = (TextView) activity.findViewById(R.id.tv_hint);
		llWaitResponse = activity.findViewById(R.id.ll_wait_response);
		rlAgent = (RelativeLayout) activity.findViewById(R.id.rl_agent);
		llSelectCounselor = activity.findViewById(R.id.ll_select_counselor);
		llWaitCalling = activity.findViewById(R.id.ll_wait_calling);
		llAffirmLookHouseSucceed = activity.findViewById(R.id.ll_affirm_look_house_succeed);
		llCounselorArrive = activity.findViewById(R.id.ll_counselor_arrive);
		llLookFinish = activity.findViewById(R.id.ll_look_finish);
		this.vibrator = (Vibrator) activity.getSystemService(activity.VIBRATOR_SERVICE);
		this.manger = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted only with a small icon and, from Android 8, a channel.
		this.notification = new NotificationCompat.Builder(activity, "remind").setSmallIcon(R.drawable.tick).build();

		tvSharkeTitle = (TextView) llWaitResponse.findViewById(R.id.tv_shake_title);
		llSharkeItOff = llWaitResponse.findViewById(R.id.ll_shake_it_off);
		llSharkeItOff.setClickable(true);
		llSharkeItOff.setOnClickListener(onSharkClick);
	}

	/**
	 * With data cleared, later clicks and shakes return early until refreshView supplies an
	 * appointment again.
	 */
	public void reset() {
		this.data = null;
	}

	public void refreshView(ViewProp data) {
		this.data = data;
		tvHint.setText(activity.getString(R.string.appointment_wait_response_title));
		llWaitResponse.setVisibility(View.VISIBLE);
		rlAgent.setVisibility(View.GONE);
		llSelectCounselor.setVisibility(View.GONE);
		llWaitCalling.setVisibility(View.GONE);
		llAffirmLookHouseSucceed.setVisibility(View.GONE);
		llCounselorArrive.setVisibility(View.GONE);
		llLookFinish.setVisibility(View.GONE);

		checkSharkAble();
	}

	/**
	 * Reads the stored last send time for the current user and data.getWitId(). A result of -1
	 * means nothing is stored, and timeToEnable then keeps its earlier value. It needs data, so it
	 * runs from refreshView after data is assigned.
	 */
	private void checkSharkAble() {
		AppointmentDbHelper dbHelper = new AppointmentDbHelper(activity);
		@SuppressWarnings("static-access")
		long lastSharke = dbHelper.getLastSharkeTime(UserLocal.getInstance().getCurrent().getUserId() + "",
				"" + data.getWitId());
		dbHelper.close();
		if (lastSharke != -1) {
			timeToEnable = nextSharke + lastSharke;
		}
		refreshShakeButton();
	}

	protected static final int SHAKE_TIMMER = 12;

	private void refreshShakeButton() {
		// Example: 125000 ms left gives 2 minutes and 5 seconds, shown as 02:05. While time
		// remains, the button is disabled and a SHAKE_TIMMER message is posted 1000 ms later, so
		// this method runs again each second until timeLeft reaches zero and the button is
		// enabled.
		long timeLeft = timeToEnable - System.currentTimeMillis();
		if (timeLeft > 0) {
			long minu = timeLeft / 60000L;
			long second = (timeLeft / 1000) % 60;
			// 计算差多少分钟
			String time = String.format("%02d:%02d", minu, second);
			String expedite = activity.getResources().getString(R.string.shake_it_off_expedite_later, time);
			llSharkeItOff.setEnabled(false);
			tvSharkeTitle.setText(expedite);

			handler.sendMessageDelayed(handler.obtainMessage(SHAKE_TIMMER), 1000);
		} else {
			llSharkeItOff.setEnabled(true);
			tvSharkeTitle.setText(R.string.shake_it_off_expedite_order);
		}
	}

	private void doShark() {
		AppointmentDbHelper dbHelper = new AppointmentDbHelper(activity);
		@SuppressWarnings("static-access")
		long lastSharke = dbHelper.getLastSharkeTime(UserLocal.getInstance().getCurrent().getUserId() + "",
				"" + data.getWitId());
		dbHelper.close();
		// A send is allowed when no time is stored or the cooldown has ended. The 20 ms vibration
		// and the SENSOR_SHAKE notification give feedback before the request starts.
		if (lastSharke == -1 || timeToEnable <= System.currentTimeMillis()) {
			this.vibrator.vibrate(20);
			Message msg = new Message();
			msg.what = SENSOR_SHAKE;
			handler.sendMessage(msg);

			aWaveResend();
		}
	}

	private static final int SENSOR_SHAKE = 10;

	private View.OnClickListener onSharkClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (data == null) {
				return;
			}
			if (lastClick + 1000 > System.currentTimeMillis()) {
				return;
			}
			lastClick = System.currentTimeMillis();

			doShark();
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		float x = values[0];
		float y = values[1];
		float z = values[2];
		// A reading counts when any of the first three values exceeds 14 in magnitude. It then
		// passes the same null-data and one-second checks as a click.
		int medumValue = 14;
		if (Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) {
			if (data == null) {
				return;
			}
			if (lastClick + 1000 > System.currentTimeMillis()) {
				return;
			}
			lastClick = System.currentTimeMillis();

			doShark();
		}
	}

	/**
	 * Bound to the looper of the thread that creates this object, so the notification and the
	 * countdown updates run on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				notification.sound = Uri
						.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.remind_toast);
				// From Android 8 the channel's sound plays, not the notification's.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel channel = new NotificationChannel("remind", "催促顾问", NotificationManager.IMPORTANCE_DEFAULT);
					channel.setSound(notification.sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
					manger.createNotificationChannel(channel);
				}
				// Uses notification id 1 each time, so a new reminder replaces the earlier one.
				manger.notify(1, notification);
				break;
			case SHAKE_TIMMER:
				refreshShakeButton();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When the task manager finishes, activity.prepareActivityData is called so the appointment
	 * screen reloads its data.
	 */
	private void aWaveResend() {
		new XServiceTaskManager() {
			public void onFinished(Map<String, Object> context) {
				super.onFinished(context);
				activity.prepareActivityData();
			}
		}.addTask(new XServiceTask("rateOurService") {
			@Override
			protected RequestHandle doInBackground() {
				return ServiceUsages.aWaveResend("aWaveResend", this, data.getWitId(),
						UserLocal.getInstance().getCurrentUserId());
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				// On error nothing is stored and timeToEnable stays unchanged, so no new cooldown
				// begins.
				if (result.isError()) {
					StandardErrorHandler.handle(activity, result);
				} else {
					AppointmentDbHelper dbHelper = new AppointmentDbHelper(activity);
					@SuppressWarnings("static-access")
					long lastSharke = dbHelper.getLastSharkeTime(UserLocal.getInstance().getCurrent().getUserId() + "",
							"" + data.getWitId());

					dbHelper.close();
					// The current time, which the stored time now holds, is the base for timeToEnable.
					if (lastSharke == -1) {
						lastSharke = System.currentTimeMillis();
						dbHelper.insert(UserLocal.getInstance().getCurrent().getUserId() + "", "" + data.getWitId());
					} else {
						lastSharke = System.currentTimeMillis();
						AppointmentDbHelper dbHelper1 = new AppointmentDbHelper(activity);
						dbHelper1.updateLastSharke(UserLocal.getInstance().getCurrent().getUserId() + "",
								"" + data.getWitId());
						dbHelper1.close();
					}
					// Example: a success at time T enables the button at T + 600000.
					// refreshShakeButton then shows 09:59 or 10:00, depending on the milliseconds
					// already spent, and counts down from there.
					timeToEnable = nextSharke + lastSharke;
					refreshShakeButton();
				}
			}
		}).start();
	}

}

/*
 * Drives the user app's viewing screens under Robolectric, end to end, against a local Backend
 * started for each test. Each test logs in, dispatches a GO_ event from a bare host Activity,
 * builds the next screen from the Intent the app started, taps views, and checks both the screen
 * and the viewings the backend holds for user 1001. The agents' side is played by calling the
 * backend directly (agentAnswer, agentStage), and failing switches the service base URL so that
 * requests error. Every controller opened goes to the front of built, so tearDown closes the
 * screens before the backend stops. The StartApp helpers until and idle wait for asynchronous
 * answers.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import static com.ixvito.mtho2o.user.StartApp.idle;
import static com.ixvito.mtho2o.user.StartApp.login;
import static com.ixvito.mtho2o.user.StartApp.next;
import static com.ixvito.mtho2o.user.StartApp.point;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static com.ixvito.mtho2o.user.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.service.IServiceCallback;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.google.gson.JsonObject;
import com.ixvito.mtho2o.appointment.db.AppointmentDbHelper;
import com.ixvito.mtho2o.connection.msg.player.VoicePlayer;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.vote.Input4CreateViewItem;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.fragment.AppointmentApplyTimeFragment;
import com.ixvito.mtho2o.user.activity.fragment.AppointmentFindAgentFragment;
import com.ixvito.mtho2o.user.activity.fragment.AppointmentFinishFragment;
import com.ixvito.mtho2o.user.activity.fragment.AppointmentSelectAgentFragment;
import com.ixvito.mtho2o.user.activity.fragment.FragmentAppointmentNoData;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * J38-J42: booking a viewing and choosing an agent, inviting one agent, my viewings, a viewing's
 * stages and asking for another agent, against the backend in stubs/ (the agents' side played
 * through its plain calls).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewingJobsTest {
	/**
	 * Started afresh in setUp and stopped last in tearDown. Tests read its stored viewings through
	 * viewing.
	 */
	private Backend backend;
	private Activity host;
	/**
	 * Newest first: open inserts at index 0, so built.get(0) is the screen opened last, which is
	 * the one j38 recreates.
	 */
	private final List<ActivityController<?>> built = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// radar animations left running by earlier tests' screens share the animation thread
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		backend = serve(0);
		// Puts the city store in city 28, the cityId that every bundle and service call here
		// sends.
		CityLocal.getInstance().login("28");
		// A plain Activity used only as the context that GO_ events are dispatched from. It is
		// tracked in built like any other screen.
		host = open(Activity.class, null);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : built) {
			// Each screen is paused, stopped and destroyed so that none of its timers or listeners
			// outlive the test. The backend stops only after all of them.
			c.pause().stop().destroy();
		}
		backend.stop();
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs the create, start and resume lifecycle, so the returned Activity has its
		// views inflated and any loading done on resume already requested.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		built.add(0, c);
		return c.get();
	}

	private <T extends Activity> T follow(Class<T> cls) {
		// next(cls) gives the Intent the app started for cls. Building the screen from it keeps
		// the extras the app put in, as the detail and flow screens need.
		return open(cls, next(cls));
	}

	/** Books the listing 50001 as its Book button does: GO_APPOINTMENT, the flow screen opens. */
	private AppointmentFlowActivity book(String inviteAgentId) {
		// The extras are those of listing 50001: object and dic id 50001, sale type S, viewing
		// type 2, city 28.
		Bundle bundle = new Bundle();
		bundle.putString("objId", "50001");
		bundle.putString("saleType", "S");
		bundle.putString("propertyType", "ProType001");
		bundle.putString("dicId", "50001");
		bundle.putString("dicName", "锦江花园2室");
		bundle.putInt("witType", 2);
		bundle.putString("cityId", "28");
		// With an agent id the flowId invite is added, which j39 shows skips the time and search
		// steps and goes straight to the finish card.
		if (inviteAgentId != null) {
			bundle.putString("flowId", "invite");
			bundle.putString("inviteAgentId", inviteAgentId);
		}
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_APPOINTMENT", host, bundle));
		return follow(AppointmentFlowActivity.class);
	}

	/** The step the flow screen shows, once it is of the given class. */
	private static <T extends Fragment> T step(final FragmentActivity flow, final Class<T> cls) {
		// The fragment in fl_content is swapped asynchronously as the flow advances, so the check
		// is polled until it is an instance of cls. The lookup is then repeated to return it.
		until(cls.getSimpleName(), () -> cls.isInstance(flow.getSupportFragmentManager().findFragmentById(R.id.fl_content)));
		return cls.cast(flow.getSupportFragmentManager().findFragmentById(R.id.fl_content));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks a time on the wheel that the time field opens. */
	private static void pickTime(View field) {
		field.performClick();
		// The time field opens a PopupWindow holding the wheel. Confirming without turning it
		// keeps the value the wheel starts on.
		View wheel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		wheel.findViewById(R.id.btn_wheel_confirm).performClick();
	}

	/** The sounds the device plays: the app's raw resources, by the Uri that names them by number. */
	private final List<String> played = new ArrayList<String>();

	private void soundsPlayable() {
		final Context c = RuntimeEnvironment.getApplication();
		// Robolectric's media player needs a MediaInfo for each data source it is given. Each raw
		// resource is matched by its android.resource Uri with the numeric id; a match is logged
		// and given a 600000 ms duration and no preparation delay. Any other source gets null.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// Reflection over R.raw's public static int fields yields each raw resource's name and
			// id.
			for (Field f : R.raw.class.getFields()) {
				Uri uri = Uri.parse("android.resource://" + c.getPackageName() + "/" + rawId(f));
				if (ds.equals(DataSource.toDataSource(c, uri))) {
					played.add(f.getName());
					return new ShadowMediaPlayer.MediaInfo(600000, 0);
				}
			}
			return null;
		});
	}

	private static int rawId(Field f) {
		try {
			// R.raw fields are static, so the null receiver is accepted. An access failure becomes
			// an AssertionError that fails the test.
			return f.getInt(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static String rawName(Uri uri) {
		// Reverses the Uri form used above: the last path segment is the decimal resource id,
		// which is looked up back to its entry name. A last segment that is not a number throws
		// NumberFormatException.
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(Integer.parseInt(uri.getLastPathSegment()));
	}

	/** Checks the notification a device would post: a small icon, and a channel that plays the raw sound. */
	private static void assertPosted(NotificationManager nm, String sound) {
		// Only the notification with id 1 is checked. The sound is asserted on the Notification
		// and also on its channel, since the channel's sound is the one used where notification
		// channels apply.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(sound, rawName(n.sound));
		assertNotNull("small icon", n.getSmallIcon());
		assertEquals(sound, rawName(nm.getNotificationChannel(n.getChannelId()).getSound()));
	}

	/** While on, requests go to a path the backend does not serve, which answers each with an error. */
	private void failing(boolean on) {
		// The none/ suffix sends every request to an unserved path. false restores the plain base
		// URL, so each failing(true) must be undone before the next call that should succeed.
		point(backend.url() + (on ? "none/" : ""));
	}

	private JsonObject viewing(int i) {
		// Viewings are read for user 1001. Index 0 is the newest, as j38's second booking and
		// j42's renewed viewing show.
		return backend.viewingsOf("1001").get(i);
	}

	@Test
	public void j38BookWaitChooseAnAgentOrNobodyAnswers() {
		login();
		soundsPlayable();
		AppointmentFlowActivity flow = book(null);
		View time = step(flow, AppointmentApplyTimeFragment.class).getView();
		// Tapping next before any time is picked only toasts and creates nothing on the server.
		time.findViewById(R.id.btn_next_step).performClick();
		assertEquals(flow.getString(R.string.first_apply_time), ShadowToast.getTextOfLatestToast());
		assertTrue(backend.viewingsOf("1001").isEmpty());

		// Both time fields are filled, so the created viewing carries secBookDate as well as
		// witQue 1.
		pickTime(time.findViewById(R.id.tv_first_time));
		pickTime(time.findViewById(R.id.tv_second_time));
		time.findViewById(R.id.btn_next_step).performClick();
		step(flow, AppointmentFindAgentFragment.class);
		String witId = viewing(0).get("witId").getAsString();
		assertEquals("1", viewing(0).get("witQue").getAsString());
		assertTrue(viewing(0).has("secBookDate"));
		// The radar sound plays through VoicePlayer under the id sample, and played then holds
		// just the one raw sound that was matched.
		until("radar sound", () -> "sample".equals(VoicePlayer.getInstance().getPlayingId()));
		assertEquals("[radar_waiting]", played.toString());

		// Two agents answer through direct backend calls. The search step turns into the choose
		// step with a count of 2 and posts a notification with the agent_answered sound.
		backend.agentAnswer(witId, "2001");
		backend.agentAnswer(witId, "2003");
		View choose = step(flow, AppointmentSelectAgentFragment.class).getView();
		assertEquals("2", text(choose, R.id.main_apply_num));
		NotificationManager nm = (NotificationManager) flow.getSystemService(Context.NOTIFICATION_SERVICE);
		assertPosted(nm, "agent_answered");
		// The screen turns while the agents are sought: the list shows again.
		flow = (AppointmentFlowActivity) built.get(0).recreate().get();
		choose = step(flow, AppointmentSelectAgentFragment.class).getView();
		final ListView rows = (ListView) choose.findViewById(R.id.lv_agent);
		until("rows", () -> rows.getChildCount() == 2);
		View first = rows.getChildAt(0);
		assertEquals("李娜", text(first, R.id.tv_name));
		// Rows carry an entry animation, and only the first row shows the recommend mark.
		assertFalse("slides in", shadowOf(first).getAnimations().isEmpty());
		assertEquals(View.VISIBLE, first.findViewById(R.id.tv_recommend).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.tv_recommend).getVisibility());

		// The server refuses the first choice; the user chooses again.
		failing(true);
		// Clearing the earlier toast lets the wait below see only the toast caused by the refused
		// choice.
		ShadowToast.reset();
		first.findViewById(R.id.tvSelect).performClick();
		until("refused", () -> ShadowToast.getLatestToast() != null);
		failing(false);
		first.findViewById(R.id.tvSelect).performClick();
		// The retry succeeds and moves to the finish card. The chosen agent is stored as 2003 and
		// the viewing's witQue advances to 2.
		final View card = step(flow, AppointmentFinishFragment.class).getView();
		until("namecard", () -> text(card, R.id.tv_name).length() > 0);
		assertEquals("李娜", text(card, R.id.tv_name));
		assertEquals("2003", viewing(0).get("agentId").getAsString());
		assertEquals("2", viewing(0).get("witQue").getAsString());

		// Another booking that no agent answers: after the minute of waiting, the no-answer page.
		AppointmentFlowActivity again = book(null);
		View time2 = step(again, AppointmentApplyTimeFragment.class).getView();
		pickTime(time2.findViewById(R.id.tv_first_time));
		time2.findViewById(R.id.btn_next_step).performClick();
		step(again, AppointmentFindAgentFragment.class);
		// idle(61000) moves time past the search's waiting period, after which the flow shows the
		// no-data step.
		idle(61000);
		View none = step(again, FragmentAppointmentNoData.class).getView();
		none.findViewById(R.id.btn_detail).performClick();
		// viewing(0) is now the second booking, because the newest comes first. Its detail opens
		// and the flow screen finishes.
		assertEquals(viewing(0).get("witId").getAsString(), next(AppointmentDetailActivity.class).getStringExtra("id"));
		assertTrue(again.isFinishing());
	}

	@Test
	public void j39InviteBooksTheInvitedAgent() {
		login();
		AppointmentFlowActivity flow = book("2001");
		// The invite flow opens directly on the finish card with the invited agent 2001 and witQue
		// 1, with no choosing step.
		final View card = step(flow, AppointmentFinishFragment.class).getView();
		until("namecard", () -> text(card, R.id.tv_name).length() > 0);
		assertEquals("张伟", text(card, R.id.tv_name));
		assertEquals("2001", viewing(0).get("agentId").getAsString());
		assertEquals("1", viewing(0).get("witQue").getAsString());

		// The progress button opens the records list and finishes the flow.
		card.findViewById(R.id.btn_progress).performClick();
		next(RecordActivity.class);
		assertTrue(flow.isFinishing());
	}

	@Test
	public void j40MyViewingsListedAndOpened() {
		login();
		// Viewing 50001 (type 2) gets an answer and a chosen agent through the services, while 701
		// (type 1) is left waiting.
		String chosen = create("50001", 2);
		backend.agentAnswer(chosen, "2001");
		call(c -> ServiceUsages.selectAgentDetermine("t", c, chosen, "2001"));
		create("701", 1);

		ThisApp.defaultDispatcher.dispatch(Event.make("GO_APPOINTMENT_RECORD", host, null));
		RecordActivity record = follow(RecordActivity.class);
		final ListView rows = (ListView) record.findViewById(R.id.lv_appointment);
		until("rows", () -> rows.getChildCount() >= 2);
		assertEquals(View.GONE, record.findViewById(R.id.record_is_null).getVisibility());
		// Row 0 is 701, the later creation, and row 1 is the listing 50001, which matches
		// newest-first order.
		View linkage = rows.getChildAt(0), listing = rows.getChildAt(1);
		assertEquals("天府新城", text(linkage, R.id.tv_title));
		assertEquals("等待响应", text(linkage, R.id.tv_status));
		assertEquals("锦江花园2室  2室  72.6㎡", text(listing, R.id.tv_title));
		assertEquals("张伟", text(listing, R.id.tv_client_name));
		assertEquals("等待来电", text(listing, R.id.tv_status));

		// Position 1 is the listing row, and its detail opens with the chosen witId.
		rows.performItemClick(listing, 1, 0);
		assertEquals(chosen, next(AppointmentDetailActivity.class).getStringExtra("id"));
	}

	@Test
	public void j41StagesHurryConfirmAndRate() throws Exception {
		login();
		final String witId = create("50001", 2);
		// a hurry eleven minutes ago, kept on the device
		final long before = System.currentTimeMillis() - 11 * 60000;
		final AppointmentDbHelper shakes = new AppointmentDbHelper(host);
		// The seeded row is eleven minutes old, so the ten-minute limit starts open. last_shake
		// holds epoch milliseconds, as the check against before relies on.
		shakes.getWritableDatabase().execSQL("INSERT INTO shake (user_id, wit_id, last_shake) VALUES ('1001', ?, ?)", new Object[] { witId, before });
		SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added so that the detail screen can find one and register its shake
		// listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Bundle bundle = new Bundle();
		bundle.putString("id", witId);
		bundle.putString("cityId", "28");
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_APPOINTMENT_DETAIL", host, bundle));
		// Built here rather than through follow so that the test keeps the controller for pausing
		// and resuming the screen later.
		ActivityController<AppointmentDetailActivity> screen = Robolectric.buildActivity(AppointmentDetailActivity.class,
				next(AppointmentDetailActivity.class)).setup();
		built.add(0, screen);
		AppointmentDetailActivity detail = screen.get();
		panel(detail, R.id.ll_wait_response);
		assertEquals(detail.getString(R.string.appointment_wait_response_title), text(detail.getWindow().getDecorView(), R.id.tv_hint));

		// A tap hurries the agents; a shake within ten minutes is refused.
		final View hurry = detail.findViewById(R.id.ll_shake_it_off);
		hurry.performClick();
		// The tap sends a resend to the backend and writes a newer last_shake on the device.
		until("hurried", () -> viewing(0).has("resendTime"));
		until("kept", () -> shakes.getLastSharkeTime("1001", witId) > before);
		assertFalse("ten minutes from this hurry", hurry.isEnabled());
		assertPosted((NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE), "remind_toast");
		until("countdown", () -> !hurry.isEnabled());
		// A fresh ten-minute countdown reads 09:5x only during its first ten seconds.
		assertTrue(text(hurry, R.id.tv_shake_title).contains("09:5"));
		Thread.sleep(1000); // past the wall-clock second within which a tap and a shake count once
		// The shake comes within ten minutes of the last hurry, so it is refused and the vibrator
		// stays off.
		shadowOf(sensors).sendSensorEventToListeners(shake(sensors));
		assertFalse(shadowOf((Vibrator) detail.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		backend.agentAnswer(witId, "2001");
		backend.agentAnswer(witId, "2003");
		reload(detail, R.id.ll_select_counselor);
		assertEquals("2", text(detail.getWindow().getDecorView(), R.id.tv_quantity));
		// The detail screen is paused as the select button leaves it, so screen.resume() later
		// runs its resume work again.
		screen.pause();
		detail.findViewById(R.id.btn_select).performClick();
		AppointmentFlowActivity resume = follow(AppointmentFlowActivity.class);
		final ListView rows = (ListView) step(resume, AppointmentSelectAgentFragment.class).getView().findViewById(R.id.lv_agent);
		until("rows", () -> rows.getChildCount() == 2);
		rows.getChildAt(1).findViewById(R.id.tvSelect).performClick();
		// The backend takes the choice; the card's namecard then fails to load: call and message do nothing.
		for (long end = System.currentTimeMillis() + 20000; !viewing(0).has("agentId") && System.currentTimeMillis() < end;) {
			Thread.sleep(5); // the looper stays still, so the app reads the answer only later
		}
		failing(true);
		final View card = step(resume, AppointmentFinishFragment.class).getView();
		// While requests fail, the finish card hides the agent info, and call and message start no
		// activity.
		until("no namecard", () -> card.findViewById(R.id.ll_agent_info).getVisibility() == View.GONE);
		card.findViewById(R.id.ll_call).performClick();
		card.findViewById(R.id.ll_message).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		failing(false);
		// Resuming the detail fetches again now that requests succeed, and shows the
		// waiting-for-call panel.
		screen.resume();
		panel(detail, R.id.ll_wait_calling);

		// Stage 3 with a time shows the booked panel. Stage 4 shows the arrival panel, whose
		// finish button moves the viewing to witQue 5.
		backend.agentStage(witId, "3", "2030-05-02 15:00");
		View booked = reload(detail, R.id.ll_affirm_look_house_succeed);
		assertEquals("2030-05-02 15:00", text(booked, R.id.tv_look_house_time));
		assertEquals("张伟", text(detail.getWindow().getDecorView(), R.id.tv_client_name));
		backend.agentStage(witId, "4", null);
		reload(detail, R.id.ll_counselor_arrive).findViewById(R.id.btn_finish).performClick();
		View rate = panel(detail, R.id.ll_look_finish);
		assertEquals("5", viewing(0).get("witQue").getAsString());

		// With two of the three scores set, submit only toasts. The third score sends them all:
		// sv_zycd to satisfactPoint, sv_futd to attitudePoint, sv_sxhj to abilityPoint. witQue
		// becomes 6 and the panel turns read-only.
		star(rate, R.id.sv_zycd, 5);
		star(rate, R.id.sv_futd, 4);
		rate.findViewById(R.id.btn_finish).performClick();
		assertEquals("您还没有打分哦", ShadowToast.getTextOfLatestToast());
		star(rate, R.id.sv_sxhj, 3);
		rate.findViewById(R.id.btn_finish).performClick();
		until("rated", () -> "6".equals(viewing(0).get("witQue").getAsString()));
		JsonObject points = viewing(0).getAsJsonArray("satisfactList").get(0).getAsJsonObject();
		assertEquals("5/4/3", points.get("satisfactPoint").getAsString() + "/" + points.get("attitudePoint").getAsString() + "/"
				+ points.get("abilityPoint").getAsString());
		until("read-only", () -> detail.getString(R.string.appointment_finish_grade_history_hint).equals(text(rate, R.id.tv_grade_title)));
		assertEquals(View.GONE, rate.findViewById(R.id.btn_finish).getVisibility());
	}

	@Test
	public void j42AnotherAgentRenewsTheViewing() {
		login();
		final String witId = create("50001", 2);
		backend.agentAnswer(witId, "2001");
		// Agent 2001 is chosen before the user asks for another agent.
		call(c -> ServiceUsages.selectAgentDetermine("t", c, witId, "2001"));
		Bundle bundle = new Bundle();
		bundle.putString("witId", witId);
		bundle.putBoolean("appointment", true);
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_UPDATE_COUNSELOR_CAUSE", host, bundle));
		UpdateCounselorCauseActivity cause = follow(UpdateCounselorCauseActivity.class);
		View submit = cause.findViewById(R.id.btn_submit);
		// Submit stays disabled until a reason that enables it is picked. button_pause3 alone
		// leaves it off, and button_pause1 turns it on.
		assertFalse(submit.isEnabled());
		cause.findViewById(R.id.button_pause3).performClick();
		assertFalse(submit.isEnabled());
		cause.findViewById(R.id.button_pause1).performClick();
		assertTrue(submit.isEnabled());
		submit.performClick();
		assertTrue(cause.isFinishing());

		// Submitting finishes the reason screen and reopens the flow at the search step. The
		// backend keeps a renewed viewing (witQue 1, renewOf the old id) ahead of the old one,
		// which now has witQue 8 and the chosen reason as cancelReason.
		AppointmentFlowActivity flow = follow(AppointmentFlowActivity.class);
		step(flow, AppointmentFindAgentFragment.class);
		JsonObject renewed = viewing(0), old = viewing(1);
		assertEquals(witId, renewed.get("renewOf").getAsString());
		assertEquals("1", renewed.get("witQue").getAsString());
		assertEquals("8", old.get("witQue").getAsString());
		assertEquals(cause.getString(R.string.counselor_not_contact_me), old.get("cancelReason").getAsString());
	}

	/** Shows the stage panel, the only one visible of the six. */
	private static View panel(final Activity detail, final int id) {
		// The six stage panels, in stage order.
		final int[] panels = { R.id.ll_wait_response, R.id.ll_select_counselor, R.id.ll_wait_calling, R.id.ll_affirm_look_house_succeed,
				R.id.ll_counselor_arrive, R.id.ll_look_finish };
		until("panel", () -> {
			for (int p : panels) {
				// A panel fails the check when its visibility differs from whether it is the
				// requested one, and any such mismatch keeps the wait going.
				if ((detail.findViewById(p).getVisibility() == View.VISIBLE) != (p == id)) {
					return false;
				}
			}
			return true;
		});
		return detail.findViewById(id);
	}

	/** The screen fetches the viewing again (as it does on its hooks) and shows the stage panel. */
	private static View reload(AppointmentDetailActivity detail, int id) {
		// loadData is called directly instead of through a lifecycle hook, and then the visible
		// panel is awaited.
		detail.loadData();
		return panel(detail, id);
	}

	private static void star(View panel, int score, int n) {
		((ViewGroup) panel.findViewById(score).findViewById(R.id.ll_stars)).getChildAt(n - 1).performClick();
	}

	private static SensorEvent shake(SensorManager sensors) {
		// An accelerometer reading of 20 on x and 9.8 on z, delivered by the test to every
		// registered listener.
		return SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 20, 0, 9.8f }).build();
	}

	/** A viewing the user asks for through the service, as the booking step does; its witId. */
	private String create(String objId, int witType) {
		// Only the object, sale type S, viewing type and first date are set. The service's data
		// for the created viewing is its witId string.
		Input4CreateViewItem in = new Input4CreateViewItem();
		in.setObjId(objId);
		in.setSaleType("S");
		in.setWitType(witType);
		in.setFstBookDate("2030-05-01 10:00");
		return (String) call(c -> ServiceUsages.createReservationOrder("t", c, in, "28"));
	}

	private static Object call(Function<IServiceCallback, ?> request) {
		// The one-element array lets the anonymous callback hand its result back to the waiting
		// code.
		final ServiceResult[] r = new ServiceResult[1];
		request.apply(new IServiceCallback() {
			@Override
			public void process(String tag, ServiceResult result) {
				r[0] = result;
			}
		});
		// until keeps waiting until the callback has run. An error result fails with its message;
		// otherwise the result's data is returned.
		until("answer", () -> r[0] != null);
		assertFalse(r[0].getMessage(), r[0].isError());
		return r[0].getData();
	}
}

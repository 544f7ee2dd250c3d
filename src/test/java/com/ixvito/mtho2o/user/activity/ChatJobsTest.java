/*
 * Drives the chat screens end to end under Robolectric against a local Backend. Before each test
 * the backend is started and the demo user is logged in. A conversation is then opened through the
 * app's GO_CHAT dispatcher or through a push, and the test acts on its views. Each test checks
 * both what the newest list row draws and what the backend recorded in the agent's inbox. The
 * Microphone shadow stands in for MediaRecorder so that holding the speak button produces a
 * recording file, and sent() waits for the sending spinner to go before any inbox check.
 */
package com.ixvito.mtho2o.user.activity;

import static com.ixvito.mtho2o.user.StartApp.answer;
import static com.ixvito.mtho2o.user.StartApp.callback;
import static com.ixvito.mtho2o.user.StartApp.follow;
import static com.ixvito.mtho2o.user.StartApp.idle;
import static com.ixvito.mtho2o.user.StartApp.login;
import static com.ixvito.mtho2o.user.StartApp.next;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static com.ixvito.mtho2o.user.StartApp.texts;
import static com.ixvito.mtho2o.user.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.eagletsoft.mobi.common.event.Event;
import com.google.gson.JsonObject;
import com.ixvito.mtho2o.connection.ConnectionManager;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.handheld.user.activity.PushConnectorActivity;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * J30-J37: conversations, chat with an agent (text, voice, photo, property card, resend), the
 * feedback thread and pushes, against the backend in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatJobsTest.Microphone.class)
public class ChatJobsTest {
	/** The device's microphone: someone speaks up, and the recording is left in its file. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Returns the largest 16-bit value, so the volume image shown while holding the button
		 * reaches its top step; j32 expects msg_volumn_5.
		 */
		@Implementation
		protected int getMaxAmplitude() {
			return 32767;
		}

		@Implementation
		protected void stop() {
			// Runs the normal shadow stop first, then leaves a few bytes in the output path so the
			// app finds a non-empty file to send as voice.
			super.stop();
			try {
				Files.write(new File(getOutputPath()).toPath(), "#!AMR\n".getBytes());
			} catch (IOException e) {
				// A failed write becomes an AssertionError, so the test fails rather than sending
				// a missing file.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Replaced by start(), so after j35 restarts the backend this field holds the new instance and
	 * tearDown stops that one.
	 */
	private Backend backend;
	/**
	 * Plain activity used only as the source of dispatched GO_CHAT events.
	 */
	private Activity host;

	@Before
	public void setUp() throws Exception {
		// as LoadingActivity takes it from the web-view list
		MessageManager.getInstance().setRid("10000");
		// Port 0 is passed here. j35 later reads the real port back from backend.url() so it can
		// restart on the same one.
		start(0);
		// City 28 is logged in and its info is fetched and stored in CityLocal, so chat screens
		// reading the current city's info find it.
		CityLocal.getInstance().login("28");
		ServiceUsages.getCityInfo("city", "28", callback);
		CityLocal.getInstance().putCityInfo((City) answer("city"));
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// Stops the backend after each test, including the one j35 started again.
		backend.stop();
	}

	/** Starts the backend and logs the demo user in as LoginActivity does. */
	private void start(int port) throws IOException {
		// Reassigns the field before logging in, so login() talks to this backend.
		backend = serve(port);
		login();
	}

	/** GO_CHAT with the conversation with an agent, as MainActivity opens it for a push (the name is looked up). */
	private void goChat(String agentId, boolean push) {
		// The connection carries only user 1001 and the agent id, with no name; the bundle's push
		// flag is set true where a test opens the chat the way a push does.
		Connection conn = new Connection();
		conn.setUserId("1001");
		conn.setFriendId(agentId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("connection", conn);
		bundle.putBoolean("push", push);
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", host, bundle));
	}

	private ChatActivity openChat() {
		goChat("2001", false);
		// Always opens agent 2001 without the push flag; all send tests check 2001's inbox.
		return follow(ChatActivity.class);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lv_content);
	}

	/** The newest row of a conversation, as its adapter draws it. */
	private static View newest(Activity a) {
		ListView lv = list(a);
		// Builds the last row with a null convertView, so the adapter inflates it fresh and it
		// reflects current state; on an empty list the index would be -1.
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits until the newest message went out, and tells whether it was sent. */
	private static boolean sent(Activity a) {
		// First waits for the sending spinner to hide. The resend button then tells the outcome:
		// hidden means sent, shown means the send failed.
		until("sending over", () -> !shown(newest(a), R.id.pb_sending));
		return !shown(newest(a), R.id.ib_resend);
	}

	private JsonObject onlyMessageOf(String agentId) {
		List<JsonObject> inbox = backend.agentInbox(agentId);
		// Exactly one message must have reached the agent, so a duplicate delivery or a stray
		// message fails the test.
		assertEquals(1, inbox.size());
		return inbox.get(0);
	}

	private static void touch(View v, int action) {
		// Touches at the vertical centre, which keeps the finger on the button.
		touch(v, action, v.getHeight() / 2f);
	}

	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, x is the horizontal centre and metaState is 0; a
		// y of -1000 lies far above the view, which is how j32 slides off.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f, y, 0));
	}

	private static void sendPush(String fromId, String description) {
		// The push names fromId as sender (fuid) and the logged-in user 1001 as receiver (tuid);
		// description is null for chat pushes.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), PushConnectorActivity.class).putExtra("target", "chat")
				.putExtra("content", "{\"paramdt\":{\"fuid\":\"" + fromId + "\",\"tuid\":\"1001\"}}").putExtra("description", description);
		// The connector is expected to finish during setup, having only handed the push on.
		assertTrue(Robolectric.buildActivity(PushConnectorActivity.class, push).setup().get().isFinishing());
	}

	@Test
	public void j30AgentMessageShowsOnTopWithBadgeUntilOpened() {
		// Two agents write; the push opens only 2002's conversation, so 2001's message stays
		// unread.
		backend.agentSend("2002", "1001", "text", "您好，我是王芳");
		backend.agentSend("2001", "1001", "text", "明天下午可以看房");
		sendPush("2002", null);
		MainActivity main = follow(MainActivity.class);
		ChatActivity wang = follow(ChatActivity.class);
		// More than one row means the waiting message has loaded.
		until("loaded", () -> list(wang).getAdapter().getCount() > 1);
		assertEquals("您好，我是王芳", text(newest(wang), R.id.tv_text));
		wang.finish();

		main.findViewById(R.id.main_tab_message).performClick();
		ListView lv = (ListView) main.findViewById(R.id.lv_connections);
		// Three conversations are expected in the message tab.
		assertEquals(3, lv.getAdapter().getCount());
		View top = lv.getAdapter().getView(0, null, lv);
		assertEquals("张伟", text(top, R.id.tv_name));
		// The top row is 2001's conversation, showing its last message and a badge of one unread.
		assertEquals("明天下午可以看房", text(top, R.id.tv_message));
		assertEquals("1", text(top, R.id.tv_unreads));
		assertTrue(shown(top, R.id.tv_unreads));
		// The second row, the conversation already opened from the push, shows no badge.
		assertFalse(shown(lv.getAdapter().getView(1, null, lv), R.id.tv_unreads));

		lv.performItemClick(top, 0, 0);
		ChatActivity zhang = follow(ChatActivity.class);
		assertEquals("明天下午可以看房", text(newest(zhang), R.id.tv_text));
		// Re-drawing the top row after opening it shows the badge cleared.
		assertFalse(shown(lv.getAdapter().getView(0, null, lv), R.id.tv_unreads));
	}

	@Test
	public void j31TextTypedAndSentReachesTheAgent() {
		ChatActivity chat = openChat();
		EditText input = (EditText) chat.findViewById(R.id.et_message);
		input.setText("这套房还在吗？");
		// The send button is checked as shown once text is typed.
		assertTrue(shown(chat.getWindow().getDecorView(), R.id.b_send));
		chat.findViewById(R.id.b_send).performClick();
		// Sending clears the input right away, before the message has gone out.
		assertEquals("", input.getText().toString());

		assertTrue(sent(chat));
		assertEquals("这套房还在吗？", text(newest(chat), R.id.tv_text));
		JsonObject m = onlyMessageOf("2001");
		assertEquals("text", m.get("kind").getAsString());
		assertEquals("这套房还在吗？", m.get("content").getAsString());
	}

	@Test
	public void j32HeldRecordingSentAsVoiceTooShortOnlyToastsSlidOffDropped() {
		ChatActivity chat = openChat();
		chat.findViewById(R.id.ib_voice).performClick();
		View speak = chat.findViewById(R.id.b_speak);
		// Row count before any recording, to prove the next two holds add nothing.
		int rows = list(chat).getAdapter().getCount();

		touch(speak, MotionEvent.ACTION_DOWN);
		// A 400 ms hold is too short: letting go only shows the toast and adds no row.
		idle(400);
		touch(speak, MotionEvent.ACTION_UP);
		assertEquals(chat.getString(R.string.record_tooshort), ShadowToast.getTextOfLatestToast());
		assertEquals(rows, list(chat).getAdapter().getCount());

		// slid off the button and let go: dropped, and the next hold records again
		touch(speak, MotionEvent.ACTION_DOWN);
		// Holds 1500 ms, then drags far above the button; the canceling popup shows and letting go
		// there drops the recording.
		idle(1500);
		touch(speak, MotionEvent.ACTION_MOVE, -1000);
		assertTrue(shown(chat.getWindow().getDecorView(), R.id.popup_speaking_canceling));
		touch(speak, MotionEvent.ACTION_UP, -1000);
		assertEquals(rows, list(chat).getAdapter().getCount());

		// The third hold records normally, with the speaking popup shown.
		touch(speak, MotionEvent.ACTION_DOWN);
		assertTrue(shown(chat.getWindow().getDecorView(), R.id.popup_speaking));
		idle(1500);
		ImageView vol = (ImageView) chat.findViewById(R.id.iv_vol);
		// The loudest volume image follows from Microphone's getMaxAmplitude.
		assertEquals(R.drawable.msg_volumn_5, shadowOf(vol.getDrawable()).getCreatedFromResId());
		touch(speak, MotionEvent.ACTION_UP);
		assertFalse(shown(chat.getWindow().getDecorView(), R.id.popup_speaking));

		assertTrue(sent(chat));
		assertTrue(shown(newest(chat), R.id.tv_voice));
		JsonObject m = onlyMessageOf("2001");
		assertEquals("voice", m.get("kind").getAsString());
		// The sent content is the recording's name or path, which ends in .amr.
		assertTrue(m.get("content").getAsString().endsWith(".amr"));
	}

	@Test
	public void j33GalleryPictureSentAsImage() throws Exception {
		ChatActivity chat = openChat();
		// Opens the plus panel and picks a picture, which starts an ACTION_PICK for a result.
		chat.findViewById(R.id.ib_add).performClick();
		chat.findViewById(R.id.picturell).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Encodes a blank 640x480 JPEG in memory for the picked picture.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// The supplier hands out a new stream on each open, so the app can read the URI more than
		// once.
		shadowOf(chat.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

		assertTrue(sent(chat));
		assertTrue(shown(newest(chat), R.id.iv_image));
		JsonObject m = onlyMessageOf("2001");
		assertEquals("image", m.get("kind").getAsString());
		// The content must be a path under /upload/ ending in .jpg.
		assertTrue(m.get("content").getAsString().matches(".*/upload/.*\\.jpg"));
	}

	@Test
	public void j34FavouriteSentAsCardAndCardOpensTheListing() {
		// Favourites listing 50003 (type 2, sale S, city 28) on the server first, so the selection
		// screen has a row to pick.
		ServiceUsages.favorite("fav", callback, "50003", "2", "S", "28");
		answer("fav");
		ChatActivity chat = openChat();
		chat.findViewById(R.id.ib_add).performClick();
		chat.findViewById(R.id.propertyll).performClick();
		IntentForResult select = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(999, select.requestCode);
		PropertySelectionActivity selection = Robolectric.buildActivity(PropertySelectionActivity.class, select.intent).setup().get();
		ListView favourites = (ListView) selection.findViewById(R.id.lv_favorite);
		// Waits until the favourites list has loaded more than one row.
		until("favourites", () -> favourites.getAdapter().getCount() > 1);
		favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, 0);
		shadowOf(selection).clickMenuItem(R.id.action_send);
		// The selection's result code and intent are relayed to the chat as its result for request
		// 999.
		shadowOf(chat).receiveResult(select.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());

		assertTrue(sent(chat));
		View card = newest(chat);
		assertEquals("锦江花园3室", text(card, R.id.tv_prop_name));
		JsonObject m = onlyMessageOf("2001");
		assertEquals("property", m.get("kind").getAsString());
		assertTrue(m.get("content").getAsString().contains("50003"));

		// Tapping the card opens the listing with its id and sale type.
		card.findViewById(R.id.ll_property).performClick();
		Intent listing = next(SecondPropertyActivity.class);
		assertEquals("50003", listing.getStringExtra("id"));
		assertEquals("S", listing.getStringExtra("PROPERTY_SALE_TYPE"));
	}

	@Test
	public void j35FailedWhileBackendDownResentWhenBack() throws Exception {
		ChatActivity chat = openChat();
		int port = Integer.parseInt(backend.url().replaceAll(".*:(\\d+)/$", "$1"));
		// With the backend down, the send must end in the failed state with the resend button
		// shown.
		backend.stop();
		((EditText) chat.findViewById(R.id.et_message)).setText("明天下午可以看房吗？");
		chat.findViewById(R.id.b_send).performClick();
		assertFalse(sent(chat));

		// Starting again on the same port makes the app's configured address reach a backend
		// again, and logs in anew.
		start(port);
		newest(chat).findViewById(R.id.ib_resend).performClick();
		// Resending asks for confirmation first, and tvYes confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
		assertTrue(sent(chat));
		// One message only: the failed attempt never arrived, and the resend arrived once.
		assertEquals("明天下午可以看房吗？", onlyMessageOf("2001").get("content").getAsString());
	}

	@Test
	public void j36FeedbackGreetingThenMessageGoesToCustomerService() {
		Bundle bundle = new Bundle();
		// The feedback connection comes from ConnectionManager, so it opens FeedbackActivity
		// instead of ChatActivity.
		bundle.putSerializable("connection", ConnectionManager.getInstance().createFeedbackConnection());
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", host, bundle));
		FeedbackActivity feedback = follow(FeedbackActivity.class);
		assertEquals(feedback.getString(R.string.msg_feedback), text(newest(feedback), R.id.tv_text));

		View send = feedback.findViewById(R.id.b_send);
		// Send stays disabled while the input is empty.
		assertFalse(send.isEnabled());
		((EditText) feedback.findViewById(R.id.et_message)).setText("地图找房很好用");
		send.performClick();
		assertTrue(sent(feedback));
		// The feedback thread's messages go to account 10000.
		assertEquals("地图找房很好用", onlyMessageOf("10000").get("content").getAsString());

		// the answer shows here, an agent's message waiting beside it does not
		backend.agentSend("10000", "1001", "text", "感谢您的反馈");
		backend.agentSend("2001", "1001", "text", "您好，我是张伟");
		int rows = list(feedback).getAdapter().getCount();
		goChat("2001", true);
		ChatActivity chat = follow(ChatActivity.class);
		until("loaded", () -> list(chat).getAdapter().getCount() > 1);
		// Opening 2001's chat as a push loads what is waiting. The feedback list gains exactly one
		// row, the 10000 reply, and not 2001's message.
		assertEquals(rows + 1, list(feedback).getAdapter().getCount());
		assertEquals("感谢您的反馈", text(newest(feedback), R.id.tv_text));
	}

	@Test
	public void j37SystemPushLandsInThePushInboxChatPushOnMainServiceReplyInFeedback() {
		// A push from sender -1 carries a description and lands in the push inbox after
		// MainActivity.
		sendPush("-1", "您的看房预约已确认");
		follow(MainActivity.class);
		PushChatActivity inbox = follow(PushChatActivity.class);
		// The inbox screen shows the push connection's title text.
		assertTrue(texts(inbox.getWindow().getDecorView()).contains(inbox.getString(R.string.msg_connection_push)));
		assertEquals("您的看房预约已确认", text(newest(inbox), R.id.tv_text));

		backend.agentSend("2001", "1001", "text", "您好，我是张伟");
		sendPush("2001", null);
		Intent main = next(MainActivity.class);
		// A chat push goes to MainActivity with target "chat" instead of opening the inbox.
		assertEquals("chat", main.getStringExtra("target"));
		// what MainActivity then opens: the chat loads the waiting message, the inbox keeps to itself
		int rows = list(inbox).getAdapter().getCount();
		goChat("2001", true);
		ChatActivity chat = follow(ChatActivity.class);
		until("loaded", () -> list(chat).getAdapter().getCount() > 1);
		assertEquals("您好，我是张伟", text(newest(chat), R.id.tv_text));
		// The inbox row count stays the same, so the chat message did not land there.
		assertEquals(rows, list(inbox).getAdapter().getCount());

		// the service account's reply opens the feedback thread, where it shows read
		backend.agentSend("10000", "1001", "text", "感谢您的反馈");
		sendPush("10000", null);
		MainActivity home = follow(MainActivity.class);
		FeedbackActivity feedback = follow(FeedbackActivity.class);
		// Waits for the service reply to become the feedback thread's newest row.
		until("reply", () -> "感谢您的反馈".equals(text(newest(feedback), R.id.tv_text)));
		home.findViewById(R.id.main_tab_message).performClick();
		ListView lv = (ListView) home.findViewById(R.id.lv_connections);
		View top = lv.getAdapter().getView(0, null, lv);
		assertEquals(feedback.getString(R.string.msg_connection_feedback), text(top, R.id.tv_name));
		// The top conversation is the feedback thread, and it shows no badge because the reply was
		// seen while the thread was open.
		assertFalse(shown(top, R.id.tv_unreads));
	}
}

/*
 * Robolectric tests driving the MessageManager singleton through the calls the chat screens make,
 * against a backend started for each test. setUp sets the current city, user and connection state,
 * logs in through the real login service and only then registers a listener that turns each chat
 * callback into a string in events. The tests idle the main looper until an expected event
 * appears, then check the SQLite stores and the backend's agent inbox. Since the manager is shared
 * across tests, tearDown removes the listener before stopping the backend.
 */
package com.ixvito.mtho2o.connection.chat;

import static com.ixvito.mtho2o.user.StartApp.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Looper;

import backend.Backend;

import com.eagletsoft.mobi.common.service.IServiceCallback;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.google.gson.JsonObject;
import com.ixvito.mtho2o.connection.ConnectionManager;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.db.ConnectionDbHelper;
import com.ixvito.mtho2o.connection.msg.TextMessage;
import com.ixvito.mtho2o.connection.msg.db.MessageDbHelper;
import com.ixvito.mtho2o.connection.msg.db.MessageRec;
import com.ixvito.mtho2o.connection.msg.db.MessageRecBuilder;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * The chat module against the backend in stubs/, called as ChatActivity and MessageTabFragment
 * call it: sending, failing and resending, loading what waits offline, unreads, time breaks.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
	private Backend backend;
	private final Context context = RuntimeEnvironment.getApplication();
	private final MessageManager mm = MessageManager.getInstance();
	private final List<String> events = new ArrayList<String>();
	private ServiceResult loginResult;

	private final MessageManager.OnChatListener listener = new MessageManager.OnChatListener() {
		public void onConnected() {
			events.add("connected");
		}

		public void onConnectedFail() {
			events.add("connectedFail");
		}

		public void onChat(Connection conn, MessageRec rec) {
			// Events carry innerId and friendId, so a message with no friend shows as 1/null while
			// an agent's shows as 0/friendId.
			events.add("chat " + conn.getInnerId() + "/" + conn.getFriendId() + " " + ((TextMessage) rec.getRaw()).getContent());
		}

		public void onSending(MessageRec rec) {
			events.add("sending " + rec.getId());
		}

		public void onSent(MessageRec rec) {
			events.add("sent " + rec.getId());
		}

		public void onSentFail(MessageRec rec) {
			events.add("sentFail " + rec.getId());
		}

		public void onUnreadsUpdated(int totalUnreads, Map<Long, Integer> unreads) {
			events.add("unreads " + totalUnreads);
		}
	};

	@Before
	public void setUp() throws Exception {
		// serve(0) lets the backend choose its port; the resend test reads it back from the URL to
		// restart at the same address.
		backend = serve(0);
		CityLocal.getInstance().init(context);
		// City 28 is made current before any service call is made.
		CityLocal.getInstance().login("28");
		UserLocal.getInstance().init(context);
		ConnectionManager.getInstance().init(context);
		mm.init(context);
		login();
		mm.addChatListener(listener);
	}

	private void login() throws InterruptedException {
		loginResult = null;
		ServiceUsages.login("login", new IServiceCallback() {
			public void process(String tag, ServiceResult result) {
				loginResult = result;
			}
		}, "13800000001", "123456", null);
		// The login callback comes on the main looper, so it is idled until the result is set.
		while (loginResult == null) {
			idle();
		}
		// The logged-in user becomes current; the stored-message lookups below use 1001 as this
		// user's id.
		UserLocal.getInstance().login((User) loginResult.getData(), null);
	}

	@After
	public void tearDown() {
		mm.removeChatListener(listener);
		backend.stop();
	}

	private void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(5);
	}

	private void awaitEvent(String event) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Same idle loop as the other tests, with a ten-second limit; the failure message lists
		// every event seen, so a missing one is easy to place.
		while (!events.contains(event) && System.currentTimeMillis() < deadline) {
			idle();
		}
		assertTrue("no " + event + " in " + events, events.contains(event));
	}

	/** The conversation with agent 2001 as AgentSelectionActivity makes it and ChatActivity opens it. */
	private Connection agentChat() {
		Connection conn = new Connection();
		conn.setFriendId("2001");
		conn.setFriendName("张伟");
		conn.setUserId("" + UserLocal.getInstance().getCurrent().getUserId());
		return conn;
	}

	private List<MessageRec> stored(String friendId) {
		MessageDbHelper db = new MessageDbHelper(context);
		// Reads back what the manager stored for this user and friend; the time-break test shows
		// the newest record comes first.
		List<MessageRec> list = db.find("1001", friendId, -1, 20);
		db.close();
		return list;
	}

	@Test
	public void aTextSentIsStoredMarkedSentAndReachesTheAgent() throws Exception {
		Connection conn = agentChat();
		MessageRec rec = mm.sendText(conn, "这套房还在吗？");
		// sendText returns at once with status sending and has already fired onSending; sent
		// arrives later, after the backend answers.
		assertEquals("sending", rec.getStatus());
		assertTrue(events.contains("sending " + rec.getId()));
		awaitEvent("sent " + rec.getId());

		MessageRec kept = stored("2001").get(0);
		assertEquals(rec.getId(), kept.getId());
		assertEquals("o", kept.getIo());
		assertEquals("sent", kept.getStatus());
		assertEquals("这套房还在吗？", ((TextMessage) kept.getRaw()).getContent());
		List<JsonObject> inbox = backend.agentInbox("2001");
		assertEquals("这套房还在吗？", inbox.get(0).get("content").getAsString());

		ConnectionDbHelper db = new ConnectionDbHelper(context);
		Connection stored = db.findByFriend("1001", "2001");
		db.close();
		// Sending also stored the conversation, with the same id as conn, and set its last message
		// to the text.
		assertEquals(conn.getId(), stored.getId());
		assertEquals("这套房还在吗？", stored.getMessage());
	}

	@Test
	public void aFailedSendIsMarkedFailedAndResendOutSendsIt() throws Exception {
		// Takes the port from a base URL that ends in :port/ so the backend can come back at the
		// same address after the stop.
		int port = Integer.parseInt(backend.url().replaceAll(".*:(\\d+)/$", "$1"));
		backend.stop();
		Connection conn = agentChat();
		MessageRec rec = mm.sendText(conn, "明天下午可以看房吗？");
		awaitEvent("sentFail " + rec.getId());
		assertEquals("failed", rec.getStatus());
		assertEquals("failed", stored("2001").get(0).getStatus());
		// A failed send also leaves the manager disconnected and fires onConnectedFail.
		assertFalse(mm.isConnected());
		assertTrue(events.contains("connectedFail"));

		backend = Backend.start(port);
		login();
		// resendOut reuses the same record: the store still holds one row, now sent, and the
		// manager is connected again.
		mm.resendOut(conn, rec);
		awaitEvent("sent " + rec.getId());
		assertEquals("sent", stored("2001").get(0).getStatus());
		assertEquals(1, stored("2001").size());
		assertEquals("明天下午可以看房吗？", backend.agentInbox("2001").get(0).get("content").getAsString());
		assertTrue(mm.isConnected());
	}

	@Test
	public void waitingMessagesAreStoredUnderTheirConversationsAndCountedUntilCleared() throws Exception {
		// Messages from the id set as rid belong to no friend; they land in inner conversation 1
		// and show as 1/null.
		mm.setRid("10000");
		backend.agentSend("2001", "1001", "text", "还在，明天可以看房");
		backend.agentSend("2002", "1001", "text", "您好，我是王芳");
		backend.agentSend("2001", "1001", "text", "您几点方便？");
		backend.agentSend("10000", "1001", "text", "感谢您的反馈");
		// Four waiting messages from three senders give a total of 4 unreads spread over three
		// conversations.
		mm.startLoadOffline();
		awaitEvent("unreads 4");
		assertTrue(events.contains("chat 0/2002 您好，我是王芳"));
		assertTrue(events.contains("chat 1/null 感谢您的反馈"));

		ConnectionDbHelper db = new ConnectionDbHelper(context);
		Connection zhang = db.findByFriend("1001", "2001");
		Connection wang = db.findByFriend("1001", "2002");
		Connection feedback = db.findByInnerId("1001", 1);
		db.close();
		// Conversations built from waiting messages carry the agent's name, and each keeps its
		// latest text as its message.
		assertEquals("张伟", zhang.getFriendName());
		assertEquals("您几点方便？", zhang.getMessage());
		assertEquals("王芳", wang.getFriendName());
		List<MessageRec> fromZhang = stored("2001");
		assertEquals(2, fromZhang.size());
		// Waiting messages are stored as incoming, io i.
		assertEquals("i", fromZhang.get(0).getIo());
		MessageDbHelper mdb = new MessageDbHelper(context);
		assertEquals("感谢您的反馈", ((TextMessage) mdb.findInner("1001", 1, -1, 20).get(0).getRaw()).getContent());
		mdb.close();

		Map<Long, Integer> unreads = mm.getUnreads();
		assertEquals(3, unreads.size());
		assertEquals(Integer.valueOf(2), unreads.get(zhang.getId()));
		assertEquals(Integer.valueOf(1), unreads.get(feedback.getId()));

		// A fresh Connection for the same friend is enough to clear that conversation; clearing
		// its two of four leaves 2 as the last unreads event.
		mm.clearUnreads(agentChat());
		assertNull(mm.getUnreads().get(zhang.getId()));
		assertEquals("unreads 2", events.get(events.size() - 1));
	}

	@Test
	public void aTimeBreakGoesBeforeTheFirstMessageAndAfterFiveQuietMinutes() throws Exception {
		Connection conn = agentChat();
		// With no previous record a break is made, and it is a record with no raw message.
		MessageRec first = mm.addTimebreakIfNeed(conn, null);
		assertNotNull(first);
		assertNull(first.getRaw());

		TextMessage tm = new TextMessage();
		tm.setContent("在吗");
		MessageRec last = new MessageRecBuilder().setConnection(conn).setMessage(tm).build();
		// A just-built message is recent, so no break; four minutes back is still within the five,
		// and six minutes back passes it, so a break is made.
		assertNull(mm.addTimebreakIfNeed(conn, last));
		last.setTime(System.currentTimeMillis() - 4 * 60 * 1000);
		assertNull(mm.addTimebreakIfNeed(conn, last));
		last.setTime(System.currentTimeMillis() - 6 * 60 * 1000);
		MessageRec later = mm.addTimebreakIfNeed(conn, last);
		assertNotNull(later);

		// Both breaks are stored in the conversation, the later one first.
		List<MessageRec> kept = stored("2001");
		assertEquals(later.getId(), kept.get(0).getId());
		assertEquals(first.getId(), kept.get(1).getId());
	}
}

package com.ixvito.mtho2o.connection.chat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;

import com.eagletsoft.mobi.common.http.service.JsonResponseHandler;
import com.eagletsoft.mobi.common.http.service.ServiceClient;
import com.eagletsoft.mobi.common.service.IServiceCallback;
import com.eagletsoft.mobi.common.service.ServiceResponseHandler;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.connection.ConnectionManager;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.db.ConnectionDbHelper;
import com.ixvito.mtho2o.connection.msg.BaseMessage;
import com.ixvito.mtho2o.connection.msg.IMessage;
import com.ixvito.mtho2o.connection.msg.ImageMessage;
import com.ixvito.mtho2o.connection.msg.PropertyMessage;
import com.ixvito.mtho2o.connection.msg.TextMessage;
import com.ixvito.mtho2o.connection.msg.VoiceMessage;
import com.ixvito.mtho2o.connection.msg.db.MessageDbHelper;
import com.ixvito.mtho2o.connection.msg.db.MessageRec;
import com.ixvito.mtho2o.connection.msg.db.MessageRecBuilder;
import com.ixvito.mtho2o.connection.msg.raw.RawVoiceMessage;
import com.ixvito.mtho2o.favorite.PropertyRec;
import com.ixvito.mtho2o.model.entrust.Pic;
import com.ixvito.mtho2o.user.UserEnvProvider;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * Sends and receives chat messages through the chat server (v1/chat/send.api, offline.api; the
 * feedback thread through ServiceUsages.putFeedback), keeps them with their conversations on the
 * device and tells the listeners. Every answer arrives on the main thread.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MessageManager {

	/**
	 * Who sends, and the parameters every request carries.
	 */
	public interface EnvProvider {
		/**
		 * @return the logged-in user, or null
		 */
		MessagePeer getMessageFrom();

		Map<String, Object> getDefaultParameters();
	}

	public interface OnChatListener {
		void onConnected();

		void onConnectedFail();

		/**
		 * A message came in for the conversation conn.
		 */
		void onChat(Connection conn, MessageRec rec);

		void onSending(MessageRec rec);

		void onSent(MessageRec rec);

		void onSentFail(MessageRec rec);

		void onUnreadsUpdated(int totalUnreads, Map<Long, Integer> unreads);
	}

	/**
	 * A time break goes before a message when the last one is older than this.
	 */
	private static final long TIMEBREAK = 5 * 60 * 1000;

	private static MessageManager instance = new MessageManager();

	private Context context;
	private EnvProvider envProvider;
	private MessageConverter converter = new MessageConverter();
	private List<OnChatListener> listeners = new CopyOnWriteArrayList<OnChatListener>();
	private boolean lastExchangeOk = true;
	private String rid;

	public static MessageManager getInstance() {
		return instance;
	}

	private MessageManager() {
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		envProvider = new UserEnvProvider();
		// a new start: no screen of an earlier one listens any more
		listeners.clear();
	}

	/**
	 * @param rid the service account behind the feedback thread: its messages belong there
	 */
	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getRid() {
		return rid;
	}

	public void addChatListener(OnChatListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeChatListener(OnChatListener listener) {
		listeners.remove(listener);
	}

	/**
	 * A user is logged in and the last exchange with the chat server worked.
	 */
	public boolean isConnected() {
		return envProvider.getMessageFrom() != null && lastExchangeOk;
	}

	public MessageRec sendText(Connection conn, String text) {
		TextMessage m = new TextMessage();
		m.setContent(text);
		return send(conn, m, null);
	}

	public MessageRec sendImage(Connection conn, String path, int width, int height) {
		ImageMessage m = new ImageMessage();
		m.setWidth(width);
		m.setHeight(height);
		return send(conn, m, path);
	}

	public MessageRec sendVoice(Connection conn, RawVoiceMessage rvm) {
		VoiceMessage m = new VoiceMessage();
		m.setDuration((int) Math.max(1, rvm.getDuration() / 1000));
		return send(conn, m, rvm.getFile());
	}

	public MessageRec sendProperty(Connection conn, PropertyRec pr) {
		return send(conn, PropertyMessage.fromPropertyRec(pr), null);
	}

	/**
	 * Sends a message that could not be sent again.
	 */
	public void resendOut(Connection conn, MessageRec rec) {
		rec.setStatus(MessageRec.STATUS_SENDING);
		updateRec(rec);
		for (OnChatListener l : listeners) {
			l.onSending(rec);
		}
		deliver(conn, rec);
	}

	/**
	 * Records a text that came in by push (the push inbox) as read.
	 */
	public MessageRec sendIncomingText(Connection conn, String text) {
		TextMessage m = new TextMessage();
		m.setContent(text);
		m.setFrom(conn.getFriendId());
		m.setFromName(conn.getFriendName());
		MessageRec rec = new MessageRecBuilder().setConnection(conn).setMessage(m).build();
		keepConnection(conn, rec, false);
		insertRec(rec);
		for (OnChatListener l : listeners) {
			l.onSending(rec);
		}
		return rec;
	}

	/**
	 * Fetches the messages waiting on the chat server and keeps each with its conversation
	 * (a new one for a new sender), counted unread.
	 */
	public void startLoadOffline() {
		final MessagePeer me = envProvider.getMessageFrom();
		if (me == null) {
			setExchangeOk(false);
			return;
		}
		ServiceClient.get("v1/chat/offline.api", envProvider.getDefaultParameters(),
				new JsonResponseHandler("offline", new TypeToken<List<JsonObject>>() {}.getType(), new IServiceCallback() {
					@Override
					public void process(String tag, ServiceResult result) {
						setExchangeOk(!result.isError());
						if (result.isError() || result.getData() == null) {
							return;
						}
						for (JsonObject item : (List<JsonObject>) result.getData()) {
							receive(me.getId(), item);
						}
						fireUnreads();
					}
				}));
	}

	/**
	 * @return the unread count of each of the current user's conversations that has any, by
	 *         connection id
	 */
	public Map<Long, Integer> getUnreads() {
		Map<Long, Integer> unreads = new HashMap<Long, Integer>();
		ConnectionDbHelper db = new ConnectionDbHelper(context);
		for (Connection conn : db.findAll(currentUserId())) {
			if (conn.getUnreads() > 0) {
				unreads.put(conn.getId(), conn.getUnreads());
			}
		}
		db.close();
		return unreads;
	}

	public void clearUnreads(Connection conn) {
		ConnectionDbHelper db = new ConnectionDbHelper(context);
		Connection stored = findStored(db, conn);
		boolean changed = stored != null && stored.getUnreads() > 0;
		if (changed) {
			stored.setUnreads(0);
			db.update(stored);
		}
		db.close();
		if (changed) {
			fireUnreads();
		}
	}

	/**
	 * A time break, kept with the conversation, when the last message shown is older than five
	 * minutes or there is none.
	 *
	 * @return the time break, or null when none is needed
	 */
	public MessageRec addTimebreakIfNeed(Connection conn, MessageRec last) {
		if (last != null && System.currentTimeMillis() - last.getTime() < TIMEBREAK) {
			return null;
		}
		MessageRec rec = new MessageRecBuilder().setConnection(conn).build();
		insertRec(rec);
		return rec;
	}

	/**
	 * @return the message in a few words, as the conversation list shows it
	 */
	public String getBrief(IMessage message) {
		if (message instanceof TextMessage) {
			return ((TextMessage) message).getContent();
		} else if (message instanceof ImageMessage) {
			return context.getString(R.string.msg_brief_image);
		} else if (message instanceof VoiceMessage) {
			return context.getString(R.string.msg_brief_voice);
		} else if (message instanceof PropertyMessage) {
			return context.getString(R.string.msg_brief_property, ((PropertyMessage) message).getDicName());
		}
		return "";
	}

	private String currentUserId() {
		MessagePeer me = envProvider.getMessageFrom();
		return me != null ? me.getId() : "";
	}

	private MessageRec send(Connection conn, BaseMessage message, String ref) {
		MessagePeer me = envProvider.getMessageFrom();
		if (me != null) {
			message.setFrom(me.getId());
			message.setFromName(me.getName());
			message.setUserPic(me.getPic());
		}
		MessageRec rec = new MessageRecBuilder().setConnection(conn).setMessage(message).build();
		rec.setStatus(MessageRec.STATUS_SENDING);
		rec.setRef(ref);
		keepConnection(conn, rec, false);
		insertRec(rec);
		for (OnChatListener l : listeners) {
			l.onSending(rec);
		}
		deliver(conn, rec);
		return rec;
	}

	/**
	 * Uploads the picture or recording first when it has no URL yet.
	 */
	private void deliver(final Connection conn, final MessageRec rec) {
		final IMessage raw = rec.getRaw();
		boolean upload = (raw instanceof ImageMessage && ((ImageMessage) raw).getUrl() == null)
				|| (raw instanceof VoiceMessage && ((VoiceMessage) raw).getMediaId() == null);
		if (!upload) {
			post(conn, rec);
			return;
		}
		File file = new File(rec.getRef());
		FileInputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			sent(rec, null);
			return;
		}
		ServiceClient.upload("otoUplService/uploadPic.do", envProvider.getDefaultParameters(), "theFile", is, file.getName(),
				new PicUploadResonseHandler("upload", new IServiceCallback() {
					@Override
					public void process(String tag, ServiceResult result) {
						if (result.isError()) {
							sent(rec, result);
							return;
						}
						String url = ((Pic) result.getData()).getPicPath();
						if (raw instanceof ImageMessage) {
							((ImageMessage) raw).setUrl(url);
						} else {
							((VoiceMessage) raw).setMediaId(url);
						}
						updateRec(rec);
						post(conn, rec);
					}
				}));
	}

	private void post(Connection conn, final MessageRec rec) {
		IServiceCallback callback = new IServiceCallback() {
			@Override
			public void process(String tag, ServiceResult result) {
				sent(rec, result);
			}
		};
		if (conn.getInnerId() == 1) {
			ServiceUsages.putFeedback("feedback", converter.toWire(rec.getRaw()), callback);
			return;
		}
		Map<String, Object> parameters = envProvider.getDefaultParameters();
		parameters.put("toId", conn.getFriendId());
		parameters.put("kind", converter.getKind(rec.getRaw()));
		parameters.put("content", converter.toWire(rec.getRaw()));
		ServiceClient.post("v1/chat/send.api", parameters, new ServiceResponseHandler("send", callback));
	}

	/**
	 * @param result the server's answer, or null when the message could not go out
	 */
	private void sent(MessageRec rec, ServiceResult result) {
		boolean ok = result != null && !result.isError();
		if (result != null) {
			setExchangeOk(ok);
		}
		rec.setStatus(ok ? MessageRec.STATUS_SENT : MessageRec.STATUS_FAILED);
		updateRec(rec);
		for (OnChatListener l : listeners) {
			if (ok) {
				l.onSent(rec);
			} else {
				l.onSentFail(rec);
			}
		}
	}

	private void receive(String userId, JsonObject item) {
		String fromId = str(item, "fromId");
		BaseMessage message = converter.fromWire(str(item, "kind"), str(item, "content"));
		if (message == null) {
			return;
		}
		message.setFrom(fromId);
		message.setFromName(str(item, "fromName"));
		message.setUserPic(str(item, "fromPic"));

		Connection conn;
		if (rid != null && rid.equals(fromId)) {
			conn = ConnectionManager.getInstance().createFeedbackConnection();
		} else {
			conn = new Connection();
			conn.setFriendId(fromId);
			conn.setFriendName(message.getFromName());
			conn.setFriendPic(message.getUserPic());
		}
		conn.setUserId(userId);
		MessageRec rec = new MessageRecBuilder().setConnection(conn).setMessage(message).build();
		if (item.has("time")) {
			rec.setTime(item.get("time").getAsLong());
		}
		Connection stored = keepConnection(conn, rec, true);
		insertRec(rec);
		for (OnChatListener l : listeners) {
			l.onChat(stored, rec);
		}
	}

	/**
	 * Stores the conversation when it is new and keeps the message as its last; an incoming one is
	 * counted unread and brings the sender's name and picture.
	 *
	 * @return the stored conversation
	 */
	private Connection keepConnection(Connection conn, MessageRec rec, boolean incoming) {
		ConnectionDbHelper db = new ConnectionDbHelper(context);
		Connection stored = findStored(db, conn);
		if (stored == null) {
			stored = conn;
			db.insert(stored);
		}
		IMessage message = rec.getRaw();
		if (incoming) {
			stored.setUnreads(stored.getUnreads() + 1);
			if (stored.getInnerId() == 0 && !StringUtils.isEmpty(message.getFromName())) {
				stored.setFriendName(message.getFromName());
			}
			if (stored.getInnerId() == 0 && !StringUtils.isEmpty(message.getUserPic())) {
				stored.setFriendPic(message.getUserPic());
			}
		}
		stored.setMessage(getBrief(message));
		stored.setUpdateTime(rec.getTime());
		db.update(stored);
		db.close();
		conn.setId(stored.getId());
		return stored;
	}

	private Connection findStored(ConnectionDbHelper db, Connection conn) {
		if (conn.getInnerId() == 0) {
			return conn.getFriendId() == null ? null : db.findByFriend(conn.getUserId(), conn.getFriendId());
		}
		return db.findByInnerId(conn.getUserId(), conn.getInnerId());
	}

	private void insertRec(MessageRec rec) {
		MessageDbHelper db = new MessageDbHelper(context);
		db.insert(rec);
		db.close();
	}

	private void updateRec(MessageRec rec) {
		MessageDbHelper db = new MessageDbHelper(context);
		db.update(rec);
		db.close();
	}

	private void fireUnreads() {
		Map<Long, Integer> unreads = getUnreads();
		int total = 0;
		for (Integer n : unreads.values()) {
			total += n;
		}
		for (OnChatListener l : listeners) {
			l.onUnreadsUpdated(total, unreads);
		}
	}

	private void setExchangeOk(boolean ok) {
		boolean was = isConnected();
		lastExchangeOk = ok;
		if (was != isConnected()) {
			for (OnChatListener l : listeners) {
				if (isConnected()) {
					l.onConnected();
				} else {
					l.onConnectedFail();
				}
			}
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}
}

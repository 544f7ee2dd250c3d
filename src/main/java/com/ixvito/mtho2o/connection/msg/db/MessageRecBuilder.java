package com.ixvito.mtho2o.connection.msg.db;

import org.apache.commons.lang3.StringUtils;

import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.msg.IMessage;

/**
 * Makes the record of a message in a conversation, timed now. It is outgoing when the message is
 * from the conversation's user, else incoming.
 */
public class MessageRecBuilder {

	private Connection conn;
	private IMessage message;

	/**
	 * Whether the record belongs to the conversation: the same user, and the same friend or the
	 * same inner thread.
	 */
	public static boolean isRecForConnection(Connection conn, MessageRec rec) {
		if (!StringUtils.equals(conn.getUserId(), rec.getUserId()) || conn.getInnerId() != rec.getInnerId()) {
			return false;
		}
		return conn.getInnerId() != 0 || StringUtils.equals(conn.getFriendId(), rec.getFriendId());
	}

	public MessageRecBuilder setConnection(Connection conn) {
		this.conn = conn;
		return this;
	}

	public MessageRecBuilder setMessage(IMessage message) {
		this.message = message;
		return this;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public MessageRec build() {
		MessageRec rec = new MessageRec();
		rec.setUserId(conn.getUserId());
		rec.setFriendId(conn.getFriendId());
		rec.setInnerId(conn.getInnerId());
		rec.setRaw(message);
		rec.setIo(message != null && StringUtils.equals(message.getFrom(), conn.getUserId()) ? "o" : "i");
		rec.setStatus(MessageRec.STATUS_SENT);
		rec.setTime(System.currentTimeMillis());
		return rec;
	}
}

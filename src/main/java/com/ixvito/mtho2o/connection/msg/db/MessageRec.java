package com.ixvito.mtho2o.connection.msg.db;

import java.io.Serializable;

import com.ixvito.mtho2o.connection.msg.IMessage;

/**
 * A message as a conversation keeps it: incoming ("i") or outgoing ("o"), its sending status, the
 * local file of a picture or recording (ref) and the message itself (raw). A record without a raw
 * message is a time break.
 */
public class MessageRec<T extends IMessage> implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String STATUS_SENDING = "sending";
	public static final String STATUS_SENT = "sent";
	public static final String STATUS_FAILED = "failed";

	private long id;
	private String userId;
	private String friendId;
	private int innerId;
	private String io;
	private String status;
	private String ref;
	private long time;
	private T raw;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public int getInnerId() {
		return innerId;
	}

	public void setInnerId(int innerId) {
		this.innerId = innerId;
	}

	public String getIo() {
		return io;
	}

	public void setIo(String io) {
		this.io = io;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public T getRaw() {
		return raw;
	}

	public void setRaw(T raw) {
		this.raw = raw;
	}
}

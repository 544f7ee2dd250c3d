/*
 * A conversation record that ConnectionDbHelper mirrors column for column. innerId tells friend
 * conversations (0) apart from the app's own threads, and the natural order puts the most recently
 * updated conversation first.
 */
package com.ixvito.mtho2o.connection.db;

import java.io.Serializable;

/**
 * A conversation of a user: with a friend (an agent, innerId 0) or one of the app's own threads
 * (innerId 1 the feedback thread, 3 the push inbox). Sorted newest conversation first.
 */
public class Connection implements Serializable, Comparable<Connection> {

	private static final long serialVersionUID = 1L;

	private long id;
	private String userId;
	private String friendId;
	private String friendName;
	private String friendPic;
	/**
	 * 0 for a friend conversation, which is looked up by friendId; any other value is looked up by
	 * innerId alone.
	 */
	private int innerId;
	/**
	 * The brief of the last message.
	 */
	private String message;
	/**
	 * Time of the last message in epoch milliseconds; it drives the sort order.
	 */
	private long updateTime;
	private int unreads;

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

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getFriendPic() {
		return friendPic;
	}

	public void setFriendPic(String friendPic) {
		this.friendPic = friendPic;
	}

	public int getInnerId() {
		return innerId;
	}

	public void setInnerId(int innerId) {
		this.innerId = innerId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public int getUnreads() {
		return unreads;
	}

	public void setUnreads(int unreads) {
		this.unreads = unreads;
	}

	@Override
	public int compareTo(Connection another) {
		// The larger updateTime sorts earlier: with times 200 and 100, the one at 200 gets -1 and
		// comes first.
		if (updateTime != another.updateTime) {
			return updateTime > another.updateTime ? -1 : 1;
		}
		// Equal times fall back to the row id, larger first, matching the helper's update_time
		// DESC, _id DESC order; 0 results only when both fields are equal.
		return id > another.id ? -1 : (id == another.id ? 0 : 1);
	}
}

/*
 * Holds the sender id, name and picture that every message kind shares. MessageManager fills these
 * when sending or receiving, and each subclass adds only its own content.
 */
package com.ixvito.mtho2o.connection.msg;

/**
 * The sender part every kind of message shares.
 */
public abstract class BaseMessage implements IMessage {

	private static final long serialVersionUID = 1L;

	private String from;
	private String fromName;
	private String userPic;

	@Override
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	@Override
	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	@Override
	public String getUserPic() {
		return userPic;
	}

	public void setUserPic(String userPic) {
		this.userPic = userPic;
	}
}

/*
 * An immutable id, name and picture of one chat participant; MessageManager copies the sender's
 * fields from it and MessageAdapter uses its picture as the outgoing avatar.
 */
package com.ixvito.mtho2o.connection.chat;

/**
 * One side of a conversation.
 */
public class MessagePeer {

	private String id;
	private String name;
	private String pic;

	public MessagePeer(String id, String name, String pic) {
		this.id = id;
		this.name = name;
		this.pic = pic;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPic() {
		return pic;
	}
}

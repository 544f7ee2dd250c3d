package com.ixvito.mtho2o.connection.msg;

import java.io.Serializable;

/**
 * The content of a chat message and who sent it.
 */
public interface IMessage extends Serializable {

	/**
	 * @return the sender's user id ("*" for the app's own greeting)
	 */
	String getFrom();

	String getFromName();

	String getUserPic();
}

/*
 * A chat message holding one text body, set and read through a plain accessor pair.
 */
package com.ixvito.mtho2o.connection.msg;

public class TextMessage extends BaseMessage {

	private static final long serialVersionUID = 1L;

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

/*
 * A picture message carrying its uploaded URL, width and height. Until the upload sets url,
 * MessageAdapter shows the local file that the record's ref points to.
 */
package com.ixvito.mtho2o.connection.msg;

/**
 * A picture; url is null until the picture is uploaded.
 */
public class ImageMessage extends BaseMessage {

	private static final long serialVersionUID = 1L;

	private String url;
	private int width;
	private int height;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}

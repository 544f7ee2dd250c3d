package com.ixvito.mtho2o.connection.msg;

/**
 * A voice recording; mediaId is the URL of the uploaded file, null until it is uploaded.
 */
public class VoiceMessage extends BaseMessage {

	private static final long serialVersionUID = 1L;

	private String mediaId;
	/**
	 * Seconds; 0 when not known (a received recording).
	 */
	private int duration;

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}

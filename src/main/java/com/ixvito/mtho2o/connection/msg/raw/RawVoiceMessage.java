package com.ixvito.mtho2o.connection.msg.raw;

/**
 * A recording as it was made: its file and length.
 */
public class RawVoiceMessage {

	private String file;
	private long duration;

	public RawVoiceMessage(String file, long duration) {
		this.file = file;
		this.duration = duration;
	}

	public String getFile() {
		return file;
	}

	/**
	 * @return milliseconds
	 */
	public long getDuration() {
		return duration;
	}
}

package com.ixvito.mtho2o.model.push;

import java.io.Serializable;

/**
 * The content of a chat push: paramdt names the sender (fuid, "-1" for the system) and the
 * receiver (tuid).
 */
public class ChatContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private Paramdt paramdt;

	public Paramdt getParamdt() {
		return paramdt;
	}

	public static class Paramdt implements Serializable {

		private static final long serialVersionUID = 1L;

		private String fuid;
		private String tuid;

		public String getFuid() {
			return fuid;
		}

		public String getTuid() {
			return tuid;
		}
	}
}

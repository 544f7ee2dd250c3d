/*
 * Carries userId, begin and interval as strings and turns the ones that are set into request
 * parameters.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4OwnInvitedUsers implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String begin;
	private String interval;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (userId != null) parameters.put("userId", userId);
		// begin and interval are sent exactly as set and are not checked. With begin "0" and
		// interval "20", the map holds exactly those two strings.
		if (begin != null) parameters.put("begin", begin);
		if (interval != null) parameters.put("interval", interval);
		return parameters;
	}
}

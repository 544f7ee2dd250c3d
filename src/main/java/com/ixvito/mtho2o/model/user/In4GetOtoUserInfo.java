package com.ixvito.mtho2o.model.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class In4GetOtoUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (userId != null) parameters.put("userId", userId);
		return parameters;
	}
}

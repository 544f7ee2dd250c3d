package com.ixvito.mtho2o.model.code;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4GetCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mobile;
	private String ip;

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (mobile != null) parameters.put("mobile", mobile);
		if (ip != null) parameters.put("ip", ip);
		return parameters;
	}
}

package com.ixvito.mtho2o.model.code;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4VerifyCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mobile;
	private String checkcode;

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setCheckcode(String checkcode) {
		this.checkcode = checkcode;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (mobile != null) parameters.put("mobile", mobile);
		if (checkcode != null) parameters.put("checkcode", checkcode);
		return parameters;
	}
}

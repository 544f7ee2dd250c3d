package com.ixvito.mtho2o.model.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4UpdatePassword implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mobile;
	private String passWord;

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (mobile != null) parameters.put("mobile", mobile);
		if (passWord != null) parameters.put("passWord", passWord);
		return parameters;
	}
}

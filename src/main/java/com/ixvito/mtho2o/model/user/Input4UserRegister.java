/*
 * Collects the sign-up fields (display name, mobile, check code, password and invite code) and
 * turns them into request parameters. Nothing here checks that the required ones are present. A
 * missing field simply has no key in the map, so any such check falls to the caller or the server.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4UserRegister implements Serializable {

	private static final long serialVersionUID = 1L;

	private String displayName;
	private String mobile;
	private String checkcode;
	private String password;
	private String inviteCode;

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setCheckcode(String checkcode) {
		this.checkcode = checkcode;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (displayName != null) parameters.put("displayName", displayName);
		if (mobile != null) parameters.put("mobile", mobile);
		if (checkcode != null) parameters.put("checkcode", checkcode);
		// The key here is password in lower case, while Input4UpdatePassword sends passWord; each
		// matches its own field name.
		if (password != null) parameters.put("password", password);
		if (inviteCode != null) parameters.put("inviteCode", inviteCode);
		return parameters;
	}
}

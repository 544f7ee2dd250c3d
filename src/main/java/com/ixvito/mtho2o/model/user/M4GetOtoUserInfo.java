/*
 * Wraps one UserInfo with a getter and a setter, so the held object can be replaced after it is
 * filled.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;

public class M4GetOtoUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}

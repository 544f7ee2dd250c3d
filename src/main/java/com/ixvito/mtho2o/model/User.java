package com.ixvito.mtho2o.model;

import java.io.Serializable;

/**
 * The logged-in account as login and register answer it; sex 1 is male.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long userId;
	private String accessToken;
	private String displayName;
	private int sex;
	private String userPic;

	public Long getUserId() {
		return userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getSex() {
		return sex;
	}

	public String getUserPic() {
		return userPic;
	}
}

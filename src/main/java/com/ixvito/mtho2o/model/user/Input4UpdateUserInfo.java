/*
 * Gathers changes to a user's profile and turns them into request parameters. displayName, sex and
 * userPic also have getters, so code can read back what was set before sending. A field that is
 * never set stays out of the map, so only the set items are sent.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4UpdateUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String displayName;
	private String sex;
	private String userPic;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUserPic() {
		return userPic;
	}

	public void setUserPic(String userPic) {
		this.userPic = userPic;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (userId != null) parameters.put("userId", userId);
		if (displayName != null) parameters.put("displayName", displayName);
		if (sex != null) parameters.put("sex", sex);
		// userPic goes out exactly as set; no path conversion happens here.
		if (userPic != null) parameters.put("userPic", userPic);
		return parameters;
	}
}

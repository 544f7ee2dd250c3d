/*
 * Holds a user's identity and, for an agent, four scores. Only displayName, userPic and sex can be
 * changed here; the other fields have getters only and are filled elsewhere.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;

/**
 * A user's profile (sex "1" male, "0" female); for an agent also its type and scores.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String displayName;
	private String userPic;
	private String mobile;
	private String sex;
	private String agentType;
	/**
	 * The scores are primitive doubles, so a user who has none reads 0.0 rather than null.
	 */
	private double overallPt;
	private double abilityPt;
	private double attitudePt;
	private double satisfactPt;

	public String getUserId() {
		return userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUserPic() {
		return userPic;
	}

	public void setUserPic(String userPic) {
		this.userPic = userPic;
	}

	public String getMobile() {
		return mobile;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAgentType() {
		return agentType;
	}

	public double getOverallPt() {
		return overallPt;
	}

	public double getAbilityPt() {
		return abilityPt;
	}

	public double getAttitudePt() {
		return attitudePt;
	}

	public double getSatisfactPt() {
		return satisfactPt;
	}
}

/*
 * A rating request form. The type, agentId and witId fields say what is rated and can only be
 * written, while the three points and the comment also have getters, so a screen can read back
 * what it set. toParameters sends only the fields that are not null.
 */
package com.ixvito.mtho2o.model.entrust;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Intput4RateOurService implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String agentId;
	private String witId;
	/**
	 * As in Comment, the points are strings, so callers convert them and check any range
	 * themselves.
	 */
	private String satisfactPoint;
	private String attitudePoint;
	private String abilityPoint;
	private String userComment;

	public void setType(String type) {
		this.type = type;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public void setWitId(String witId) {
		this.witId = witId;
	}

	public String getSatisfactPoint() {
		return satisfactPoint;
	}

	public void setSatisfactPoint(String satisfactPoint) {
		this.satisfactPoint = satisfactPoint;
	}

	public String getAttitudePoint() {
		return attitudePoint;
	}

	public void setAttitudePoint(String attitudePoint) {
		this.attitudePoint = attitudePoint;
	}

	public String getAbilityPoint() {
		return abilityPoint;
	}

	public void setAbilityPoint(String abilityPoint) {
		this.abilityPoint = abilityPoint;
	}

	public String getUserComment() {
		return userComment;
	}

	public void setUserComment(String userComment) {
		this.userComment = userComment;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		// Example: with only agentId and satisfactPoint set, the map holds those two keys, and a
		// point left unset is left out rather than sent as zero.
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (type != null) parameters.put("type", type);
		if (agentId != null) parameters.put("agentId", agentId);
		if (witId != null) parameters.put("witId", witId);
		if (satisfactPoint != null) parameters.put("satisfactPoint", satisfactPoint);
		if (attitudePoint != null) parameters.put("attitudePoint", attitudePoint);
		if (abilityPoint != null) parameters.put("abilityPoint", abilityPoint);
		if (userComment != null) parameters.put("userComment", userComment);
		return parameters;
	}
}

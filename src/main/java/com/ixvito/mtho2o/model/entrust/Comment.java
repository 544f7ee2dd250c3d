/*
 * A rating made of three points and a remark, all strings. Unlike the reply records it can be
 * changed through setters, and M4GetEntrustDetail holds one as commentObj, which has its own
 * setter.
 */
package com.ixvito.mtho2o.model.entrust;

import java.io.Serializable;

public class Comment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The points are strings, not numbers, so any parsing or range check is left to callers.
	 */
	private String satisfactPoint;
	private String attitudePoint;
	private String abilityPoint;
	private String remark;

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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}

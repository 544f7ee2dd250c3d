package com.ixvito.mtho2o.model.prework;

import java.io.Serializable;

/**
 * A rating of a viewing; userId "-1" means the system gave it.
 */
public class WitSatisfact implements Serializable {

	private static final long serialVersionUID = 1L;

	private String satisfactPoint;
	private String attitudePoint;
	private String abilityPoint;
	private String remark;

	public String getSatisfactPoint() {
		return satisfactPoint;
	}

	public String getAttitudePoint() {
		return attitudePoint;
	}

	public String getAbilityPoint() {
		return abilityPoint;
	}

	public String getRemark() {
		return remark;
	}
}

/*
 * A serializable agent record: id, real name, picture, mobile, a double overall point and int
 * counts of deals and inspections, all read-only.
 */
package com.ixvito.mtho2o.model.daikan;

import java.io.Serializable;

public class DaikanAgent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String trueName;
	private String userPic;
	private String mobile;
	/**
	 * The numbers default to 0 when missing from the data.
	 */
	private double overallPt;
	private int dealNum;
	private int inspecNum;

	public String getUserId() {
		return userId;
	}

	public String getTrueName() {
		return trueName;
	}

	public String getUserPic() {
		return userPic;
	}

	public String getMobile() {
		return mobile;
	}

	public double getOverallPt() {
		return overallPt;
	}

	public int getDealNum() {
		return dealNum;
	}

	public int getInspecNum() {
		return inspecNum;
	}
}

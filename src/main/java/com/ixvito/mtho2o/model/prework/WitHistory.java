/*
 * Holds one entry of ViewProp's historyList: a createDate string that is kept unparsed, and a
 * userRemark, both read-only.
 */
package com.ixvito.mtho2o.model.prework;

import java.io.Serializable;

public class WitHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private String createDate;
	private String userRemark;

	public String getCreateDate() {
		return createDate;
	}

	public String getUserRemark() {
		return userRemark;
	}
}

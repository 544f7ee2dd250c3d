/*
 * A serializable sub-area of an Area, with its id and its name; it is read-only because it has no
 * setters.
 */
package com.ixvito.mtho2o.model;

import java.io.Serializable;

public class SubArea implements Serializable {

	private static final long serialVersionUID = 1L;

	private String subAreaId;
	private String subAreaName;

	public String getSubAreaId() {
		return subAreaId;
	}

	public String getSubAreaName() {
		return subAreaName;
	}
}

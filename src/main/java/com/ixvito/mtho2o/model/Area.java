/*
 * A serializable area of a city with its id, its name and its list of SubArea entries; it is
 * read-only, so only deserialization fills it.
 */
package com.ixvito.mtho2o.model;

import java.io.Serializable;
import java.util.List;

public class Area implements Serializable {

	private static final long serialVersionUID = 1L;

	private String areaId;
	private String areaName;
	private List<SubArea> subArea;

	public String getAreaId() {
		return areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public List<SubArea> getSubArea() {
		return subArea;
	}
}

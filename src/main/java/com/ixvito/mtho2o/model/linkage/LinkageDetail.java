/*
 * Holds a new-home project's details as read-only values: text fields, a memberNum int that reads
 * 0 when absent, coordinates kept as strings, and picList of plain picture strings.
 */
package com.ixvito.mtho2o.model.linkage;

import java.io.Serializable;
import java.util.List;

/**
 * A new-home project with its pictures and place.
 */
public class LinkageDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String linkageId;
	private String linkageName;
	private String linkageTitle;
	private String linkagePrice;
	private String linkageAddress;
	private String propertyType;
	private int memberNum;
	private String latitude;
	private String longitude;
	/**
	 * Pictures are bare strings here, not the Pic objects used for entrusts. The list is null
	 * until filled, and the getter returns the stored list itself, so changes made through it
	 * change this object.
	 */
	private List<String> picList;

	public String getLinkageId() {
		return linkageId;
	}

	public String getLinkageName() {
		return linkageName;
	}

	public String getLinkageTitle() {
		return linkageTitle;
	}

	public String getLinkagePrice() {
		return linkagePrice;
	}

	public String getLinkageAddress() {
		return linkageAddress;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public int getMemberNum() {
		return memberNum;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public List<String> getPicList() {
		return picList;
	}
}

/*
 * Holds one project row for lists as read-only fields, with a single picture string, linkagePic,
 * and memberNum as an int that reads 0 when absent.
 */
package com.ixvito.mtho2o.model.linkage;

import java.io.Serializable;

/**
 * linkagePrice "0" means the price is not announced yet.
 */
public class LinkageSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private String linkageId;
	private String linkageName;
	private String linkageTitle;
	private String linkagePic;
	/**
	 * The price stays a string, so callers test the "0" marker as text. Parsing it as a number
	 * requires handling that case first.
	 */
	private String linkagePrice;
	private String propertyType;
	private int memberNum;

	public String getLinkageId() {
		return linkageId;
	}

	public String getLinkageName() {
		return linkageName;
	}

	public String getLinkageTitle() {
		return linkageTitle;
	}

	public String getLinkagePic() {
		return linkagePic;
	}

	public String getLinkagePrice() {
		return linkagePrice;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public int getMemberNum() {
		return memberNum;
	}
}

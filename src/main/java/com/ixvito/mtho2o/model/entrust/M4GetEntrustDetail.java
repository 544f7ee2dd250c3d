/*
 * A serializable record of one entrust that stays mostly as filled. The prices and the rating have
 * setters, so a caller can update the held copy in place instead of loading it again.
 */
package com.ixvito.mtho2o.model.entrust;

import java.io.Serializable;

/**
 * An entrust with its progress (witQue, see M4OtoEntrustInfos.statusName), prices, counters and ratings.
 */
public class M4GetEntrustDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String saleId;
	private String propId;
	private String cityId;
	private String witId;
	private String witQue;
	private String propStatus;
	private String agentId;
	private String dicName;
	private String buildName;
	private String houseNo;
	private String addressDetail;
	private String picPath;
	private String propertyType;
	private String saleType;
	private String salePrice;
	private String rentPrice;
	private String builtArea;
	private String roomCount;
	/**
	 * visitTime, inspecTime and collectTime are int counters that read 0 when missing, whereas the
	 * string fields read null.
	 */
	private int visitTime;
	private int inspecTime;
	private int collectTime;
	/**
	 * ownComment is a plain string, kept apart from the structured commentObj below.
	 */
	private String ownComment;
	private Comment commentObj;

	public String getSaleId() {
		return saleId;
	}

	public String getPropId() {
		return propId;
	}

	public String getCityId() {
		return cityId;
	}

	public String getWitId() {
		return witId;
	}

	public String getWitQue() {
		return witQue;
	}

	public String getPropStatus() {
		return propStatus;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getDicName() {
		return dicName;
	}

	public String getBuildName() {
		return buildName;
	}

	public String getHouseNo() {
		return houseNo;
	}

	public String getAddressDetail() {
		return addressDetail;
	}

	public String getPicPath() {
		return picPath;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public String getSaleType() {
		return saleType;
	}

	public String getSalePrice() {
		return salePrice;
	}

	/**
	 * Only the two price setters and setCommentObj change the record; the ids, status and names
	 * stay as loaded.
	 */
	public void setSalePrice(String salePrice) {
		this.salePrice = salePrice;
	}

	public String getRentPrice() {
		return rentPrice;
	}

	public void setRentPrice(String rentPrice) {
		this.rentPrice = rentPrice;
	}

	public String getBuiltArea() {
		return builtArea;
	}

	public String getRoomCount() {
		return roomCount;
	}

	public int getVisitTime() {
		return visitTime;
	}

	public int getInspecTime() {
		return inspecTime;
	}

	public int getCollectTime() {
		return collectTime;
	}

	public String getOwnComment() {
		return ownComment;
	}

	public Comment getCommentObj() {
		return commentObj;
	}

	/**
	 * Replaces the held Comment reference; passing null clears it, and later getCommentObj calls
	 * return the same object that was passed in.
	 */
	public void setCommentObj(Comment commentObj) {
		this.commentObj = commentObj;
	}
}

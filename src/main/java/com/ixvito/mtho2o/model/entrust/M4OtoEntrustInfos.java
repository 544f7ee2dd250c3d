/*
 * Holds one entrust record as read-only strings plus three int counters, next to a static table
 * that turns a witQue code into display text. The static block fills the table once, when the
 * class first loads, so it is complete before any lookup. Instances share nothing with the table.
 * Prices, area and room count stay strings, so a caller must parse them before doing any
 * arithmetic.
 */
package com.ixvito.mtho2o.model.entrust;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One of my entrusts. witQue is its progress: 101/102 pending, 103 online, 104 dealt, 105 taken
 * offline, 106 given up.
 */
public class M4OtoEntrustInfos implements Serializable {

	private static final long serialVersionUID = 1L;

	/** propStatus of a dealt property. */
	public static final String STATUS_DEAL = "2";

	/** Display status by witQue. */
	public static final Map<String, String> statusName = new HashMap<String, String>();

	static {
		// Codes 101 and 102 map to the same text, so both show alike. A code outside 101 to 106,
		// or a null code, makes get return null rather than throw.
		statusName.put("101", "审核中");
		statusName.put("102", "审核中");
		statusName.put("103", "已上架");
		statusName.put("104", "已成交");
		statusName.put("105", "线下生效");
		statusName.put("106", "已放弃");
	}

	private String saleId;
	private String cityId;
	private String witQue;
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
	 * The counters are primitive ints, so a record without them reads 0, while the string fields
	 * read null.
	 */
	private int visitTime;
	private int inspecTime;
	private int collectTime;

	public String getSaleId() {
		return saleId;
	}

	public String getCityId() {
		return cityId;
	}

	public String getWitQue() {
		return witQue;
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

	public String getRentPrice() {
		return rentPrice;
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
}

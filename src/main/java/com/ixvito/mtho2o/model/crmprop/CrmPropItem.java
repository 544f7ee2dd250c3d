/*
 * One listing row in a page of listings, as held in M4ListCrmProp.dataList: id, names, type, sale
 * type, prices, area, room count, district, zone, picture path and four further descriptive
 * fields. Every value is a String, so prices and areas arrive as text and must be parsed before
 * any arithmetic, and any value may be null.
 */
package com.ixvito.mtho2o.model.crmprop;

import java.io.Serializable;

public class CrmPropItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String propertyID;
	private String dicName;
	private String propertyType;
	private String saleType;
	private String salePrice;
	private String rentPrice;
	private String builtArea;
	private String roomCount;
	private String districtName;
	private String zoneName;
	private String picPath;
	/**
	 * These four are kept as strings, not booleans, so callers compare their text.
	 */
	private String onlyHousing;
	private String isFiveYear;
	private String degreeHousing;
	private String unsecured;

	public String getPropertyID() {
		return propertyID;
	}

	public String getDicName() {
		return dicName;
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

	public String getDistrictName() {
		return districtName;
	}

	public String getZoneName() {
		return zoneName;
	}

	public String getPicPath() {
		return picPath;
	}

	public String getOnlyHousing() {
		return onlyHousing;
	}

	public String getIsFiveYear() {
		return isFiveYear;
	}

	public String getDegreeHousing() {
		return degreeHousing;
	}

	public String getUnsecured() {
		return unsecured;
	}
}

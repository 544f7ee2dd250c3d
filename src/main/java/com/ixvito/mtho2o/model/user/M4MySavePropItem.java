/*
 * Holds one saved object as read-only strings. saleType is the only field with a setter, so code
 * holding the item can rewrite its sale type. propType, propStatus and the tags are strings, so
 * "1".equals(getIsFiveYear()) does not throw on a null value, while getIsFiveYear().equals("1")
 * throws NullPointerException.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;

/**
 * A saved object: propType "1" a new-home project, "2" a listing; the four tags are "1" when they apply.
 */
public class M4MySavePropItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String objId;
	/**
	 * propType is a separate string from propertyType: the class comment gives propType's project
	 * or listing codes, and propertyType is kept apart from it.
	 */
	private String propType;
	private String cityId;
	private String dicName;
	private String propertyType;
	private String saleType;
	/**
	 * salePrice and rentPrice are both held; nothing here ties which of them applies to saleType.
	 */
	private String salePrice;
	private String rentPrice;
	private String builtArea;
	private String roomCount;
	private String districtName;
	private String zoneName;
	private String picPath;
	private String propStatus;
	private String onlyHousing;
	private String isFiveYear;
	private String degreeHousing;
	private String unsecured;

	public String getObjId() {
		return objId;
	}

	public String getPropType() {
		return propType;
	}

	public String getCityId() {
		return cityId;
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

	public void setSaleType(String saleType) {
		this.saleType = saleType;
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

	public String getPropStatus() {
		return propStatus;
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

/*
 * A serializable, read-only record of one listing's full detail, filled only by deserialization.
 * It repeats the CrmPropItem fields from propertyID to zoneName and adds the estate name, area id,
 * address, coordinates, status, a picture list and a list of PropViewItem viewings.
 */
package com.ixvito.mtho2o.model.crmprop;

import java.io.Serializable;
import java.util.List;

/**
 * A second-hand listing for sale or rent with its pictures, place and past viewings.
 */
public class M4GetCrmPropDetail implements Serializable {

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
	private String estateName;
	private String crmAreaId;
	private String address;
	/**
	 * Latitude and longitude are strings here, unlike the doubles in City, so a map caller must
	 * parse them and deal with null or non-numeric text.
	 */
	private String latitude;
	private String longitude;
	private String propStatus;
	/**
	 * Picture paths are plain strings; the list is null when absent, so check it before iterating.
	 */
	private List<String> picList;
	private List<PropViewItem> propViewList;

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

	public String getEstateName() {
		return estateName;
	}

	public String getCrmAreaId() {
		return crmAreaId;
	}

	public String getAddress() {
		return address;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getPropStatus() {
		return propStatus;
	}

	public List<String> getPicList() {
		return picList;
	}

	public List<PropViewItem> getPropViewList() {
		return propViewList;
	}
}

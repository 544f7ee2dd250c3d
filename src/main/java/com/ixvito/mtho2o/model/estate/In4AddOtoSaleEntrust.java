/*
 * Collects the fields of a new sale entrust through setters only and turns them into a request
 * parameter map with toParameters. Setters can be called in any order and more than once, and the
 * last value wins. toParameters reads the fields at call time and builds a fresh HashMap on each
 * call, so later setter calls do not change a map already returned. Every value is a string,
 * including prices, area and room counts.
 */
package com.ixvito.mtho2o.model.estate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class In4AddOtoSaleEntrust implements Serializable {

	private static final long serialVersionUID = 1L;

	private String propertyType;
	private String houseId;
	private String address;
	private String addressDetail;
	private String areaId;
	private String subAreaId;
	private String area;
	private String bedroomNumber;
	private String sittingNumber;
	private String salePrice;
	private String rentPrice;
	private String remark;

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	public void setHouseId(String houseId) {
		this.houseId = houseId;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAddressDetail(String addressDetail) {
		this.addressDetail = addressDetail;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setSubAreaId(String subAreaId) {
		this.subAreaId = subAreaId;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setBedroomNumber(String bedroomNumber) {
		this.bedroomNumber = bedroomNumber;
	}

	public void setSittingNumber(String sittingNumber) {
		this.sittingNumber = sittingNumber;
	}

	public void setSalePrice(String salePrice) {
		this.salePrice = salePrice;
	}

	public void setRentPrice(String rentPrice) {
		this.rentPrice = rentPrice;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		// A new map is built on each call. HashMap keeps no key order, so a caller that needs a
		// stable parameter order must sort the keys.
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Only null is filtered out, so a field set to any string, even a blank one, is sent. To
		// drop a field again, set it back to null.
		if (propertyType != null) parameters.put("propertyType", propertyType);
		if (houseId != null) parameters.put("houseId", houseId);
		if (address != null) parameters.put("address", address);
		if (addressDetail != null) parameters.put("addressDetail", addressDetail);
		if (areaId != null) parameters.put("areaId", areaId);
		if (subAreaId != null) parameters.put("subAreaId", subAreaId);
		if (area != null) parameters.put("area", area);
		if (bedroomNumber != null) parameters.put("bedroomNumber", bedroomNumber);
		if (sittingNumber != null) parameters.put("sittingNumber", sittingNumber);
		// salePrice and rentPrice are added independently; nothing here requires one of them or
		// forbids setting both.
		if (salePrice != null) parameters.put("salePrice", salePrice);
		if (rentPrice != null) parameters.put("rentPrice", rentPrice);
		if (remark != null) parameters.put("remark", remark);
		return parameters;
	}
}

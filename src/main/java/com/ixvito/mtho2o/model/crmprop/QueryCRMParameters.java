/*
 * A mutable search form: a screen sets the filters one by one through the setters, then calls
 * getParamters to turn the fields that are set into a request map. Some fields have getters so the
 * form can be read back, while cityId, propertyType, orderBy, pageIndex, pageSize and searchTime
 * can only be written. Every value is a string, including page numbers and the price and area
 * bounds, so callers format numbers themselves.
 */
package com.ixvito.mtho2o.model.crmprop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The filters, order and page of a listing search (listCrmProp); a filter left null is not sent.
 */
public class QueryCRMParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cityId;
	private String saleType;
	private String propertyType;
	private String estateName;
	private String districtID;
	private String subAreaId;
	/**
	 * The price and area bounds are separate fields, each sent only when set, so a range that is
	 * open at one end sends just the other bound.
	 */
	private String totalPriceMin;
	private String totalPriceMax;
	private String areaMin;
	private String areaMax;
	private String room;
	private String label;
	private String orderBy;
	private String pageIndex;
	private String pageSize;
	private String searchTime;

	/**
	 * Setting any field back to null drops that filter from the next map, which is how a filter is
	 * cleared.
	 */
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getSaleType() {
		return saleType;
	}

	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	public String getEstateName() {
		return estateName;
	}

	public void setEstateName(String estateName) {
		this.estateName = estateName;
	}

	public String getDistrictID() {
		return districtID;
	}

	public void setDistrictID(String districtID) {
		this.districtID = districtID;
	}

	public String getSubAreaId() {
		return subAreaId;
	}

	public void setSubAreaId(String subAreaId) {
		this.subAreaId = subAreaId;
	}

	public String getTotalPriceMin() {
		return totalPriceMin;
	}

	public void setTotalPriceMin(String totalPriceMin) {
		this.totalPriceMin = totalPriceMin;
	}

	public String getTotalPriceMax() {
		return totalPriceMax;
	}

	public void setTotalPriceMax(String totalPriceMax) {
		this.totalPriceMax = totalPriceMax;
	}

	public String getAreaMin() {
		return areaMin;
	}

	public void setAreaMin(String areaMin) {
		this.areaMin = areaMin;
	}

	public String getAreaMax() {
		return areaMax;
	}

	public void setAreaMax(String areaMax) {
		this.areaMax = areaMax;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public void setPageIndex(String pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public void setSearchTime(String searchTime) {
		this.searchTime = searchTime;
	}

	public Map<String, Object> getParamters() {
		// Each call makes a new map, so changing it does not change this object, and later setter
		// calls do not alter a map already returned.
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Example: with only cityId "1" and pageIndex "1" set, the map holds exactly those two
		// keys and every other filter is left out.
		if (cityId != null) parameters.put("cityId", cityId);
		if (saleType != null) parameters.put("saleType", saleType);
		if (propertyType != null) parameters.put("propertyType", propertyType);
		if (estateName != null) parameters.put("estateName", estateName);
		if (districtID != null) parameters.put("districtID", districtID);
		if (subAreaId != null) parameters.put("subAreaId", subAreaId);
		if (totalPriceMin != null) parameters.put("totalPriceMin", totalPriceMin);
		if (totalPriceMax != null) parameters.put("totalPriceMax", totalPriceMax);
		if (areaMin != null) parameters.put("areaMin", areaMin);
		if (areaMax != null) parameters.put("areaMax", areaMax);
		if (room != null) parameters.put("room", room);
		if (label != null) parameters.put("label", label);
		if (orderBy != null) parameters.put("orderBy", orderBy);
		if (pageIndex != null) parameters.put("pageIndex", pageIndex);
		if (pageSize != null) parameters.put("pageSize", pageSize);
		if (searchTime != null) parameters.put("searchTime", searchTime);
		return parameters;
	}
}

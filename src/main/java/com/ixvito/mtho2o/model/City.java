/*
 * A serializable city record: its id, its name, its map position, its areas with their sub-areas,
 * and a set of Option lists that give the choices a screen can offer for filters, sort order and
 * contact phone numbers. It has no setters, so only deserialization fills its fields.
 */
package com.ixvito.mtho2o.model;

import java.io.Serializable;
import java.util.List;

public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cityId;
	private String cityName;
	/**
	 * The coordinates are doubles, so a missing value reads as 0.0 rather than null.
	 */
	private double latitude;
	private double longitude;
	private List<Area> area;
	/**
	 * Each list from here on holds Option label and value pairs, and any list may be null if it
	 * was never filled.
	 */
	private List<Option> csTel;
	private List<Option> huxing;
	private List<Option> tag;
	private List<Option> builtArea;
	private List<Option> businessBuiltArea;
	private List<Option> spriceArea;
	private List<Option> rpriceArea;
	private List<Option> businessSprice;
	private List<Option> businessRprice;
	private List<Option> saleSortKey;
	private List<Option> rentSortKey;

	public String getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public List<Area> getArea() {
		return area;
	}

	public List<Option> getCsTel() {
		return csTel;
	}

	public List<Option> getHuxing() {
		return huxing;
	}

	public List<Option> getTag() {
		return tag;
	}

	public List<Option> getBuiltArea() {
		return builtArea;
	}

	public List<Option> getBusinessBuiltArea() {
		return businessBuiltArea;
	}

	public List<Option> getSpriceArea() {
		return spriceArea;
	}

	public List<Option> getRpriceArea() {
		return rpriceArea;
	}

	public List<Option> getBusinessSprice() {
		return businessSprice;
	}

	public List<Option> getBusinessRprice() {
		return businessRprice;
	}

	public List<Option> getSaleSortKey() {
		return saleSortKey;
	}

	public List<Option> getRentSortKey() {
		return rentSortKey;
	}
}

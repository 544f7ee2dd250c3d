/*
 * A request form for changing an entrust's sale type and prices: callers set the ids, the type and
 * the prices, then toParameters turns the ones that are not null into a map. The type and price
 * fields also have getters, so they can be read back before sending.
 */
package com.ixvito.mtho2o.model.entrust;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4ChangeSaleType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cityId;
	private String saleId;
	private String propId;
	private String saleType;
	private String salePrice;
	private String rentPrice;

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setSaleId(String saleId) {
		this.saleId = saleId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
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

	public void setSalePrice(String salePrice) {
		this.salePrice = salePrice;
	}

	public String getRentPrice() {
		return rentPrice;
	}

	public void setRentPrice(String rentPrice) {
		this.rentPrice = rentPrice;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		// A new map is built on each call; for example, with cityId, saleId and saleType set and
		// both prices null, the map has exactly those three keys and no price is sent.
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (cityId != null) parameters.put("cityId", cityId);
		if (saleId != null) parameters.put("saleId", saleId);
		if (propId != null) parameters.put("propId", propId);
		if (saleType != null) parameters.put("saleType", saleType);
		if (salePrice != null) parameters.put("salePrice", salePrice);
		if (rentPrice != null) parameters.put("rentPrice", rentPrice);
		return parameters;
	}
}

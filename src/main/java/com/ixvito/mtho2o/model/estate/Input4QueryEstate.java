/*
 * Carries a city id and a property name for an estate search and turns them into request
 * parameters, leaving out whichever one is null.
 */
package com.ixvito.mtho2o.model.estate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4QueryEstate implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cityId;
	private String propertyName;

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (cityId != null) parameters.put("cityId", cityId);
		// propertyName is sent exactly as given, with no trimming; an object with both fields null
		// yields an empty map.
		if (propertyName != null) parameters.put("propertyName", propertyName);
		return parameters;
	}
}

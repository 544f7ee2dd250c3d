/*
 * Collects an estate name and a property type, then turns them into a request parameter map
 * through toParameters.
 */
package com.ixvito.mtho2o.model.crmprop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4GetCrmPropNum implements Serializable {

	private static final long serialVersionUID = 1L;

	private String estateName;
	private String propertyType;

	public void setEstateName(String estateName) {
		this.estateName = estateName;
	}

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		// Each call makes a new HashMap, so the caller can add to it without changing this object;
		// when both fields are null the map is empty.
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (estateName != null) parameters.put("estateName", estateName);
		if (propertyType != null) parameters.put("propertyType", propertyType);
		return parameters;
	}
}

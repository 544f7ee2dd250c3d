/*
 * Identifies one object by objId, type and saleType, which are set through setters and sent as the
 * map that toParameters returns.
 */
package com.ixvito.mtho2o.model.favobj;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4FavObj implements Serializable {

	private static final long serialVersionUID = 1L;

	private String objId;
	private String type;
	private String saleType;

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (objId != null) parameters.put("objId", objId);
		if (type != null) parameters.put("type", type);
		// saleType is optional here. With only objId set, the map has a single entry, objId.
		if (saleType != null) parameters.put("saleType", saleType);
		return parameters;
	}
}

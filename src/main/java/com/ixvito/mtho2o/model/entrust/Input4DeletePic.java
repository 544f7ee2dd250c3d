package com.ixvito.mtho2o.model.entrust;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4DeletePic implements Serializable {

	private static final long serialVersionUID = 1L;

	private String estateId;
	private String id;

	public void setEstateId(String estateId) {
		this.estateId = estateId;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (estateId != null) parameters.put("estateId", estateId);
		if (id != null) parameters.put("id", id);
		return parameters;
	}
}

/*
 * A write-only request form with ids, a status and a remark; callers set what applies, and
 * toParameters returns the fields that are not null.
 */
package com.ixvito.mtho2o.model.entrust;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4StopEntrust implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cityId;
	private String saleId;
	private String propId;
	/**
	 * status and remark are free strings that are not checked here, so any value a caller sets is
	 * sent unchanged.
	 */
	private String status;
	private String remark;

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setSaleId(String saleId) {
		this.saleId = saleId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		// A new map is made on each call; if no setter ran, the map is empty.
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (cityId != null) parameters.put("cityId", cityId);
		if (saleId != null) parameters.put("saleId", saleId);
		if (propId != null) parameters.put("propId", propId);
		if (status != null) parameters.put("status", status);
		if (remark != null) parameters.put("remark", remark);
		return parameters;
	}
}

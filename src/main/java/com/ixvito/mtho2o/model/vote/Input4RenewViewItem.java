/*
 * Holds a witId and a cancel reason set by the caller and turns them into a parameter map.
 */
package com.ixvito.mtho2o.model.vote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4RenewViewItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String witId;
	private String cancelReason;

	public void setWitId(String witId) {
		this.witId = witId;
	}

	public void setCancelReason(String cancelReason) {
		this.cancelReason = cancelReason;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		// A new map on each call; with neither field set it is empty.
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (witId != null) parameters.put("witId", witId);
		if (cancelReason != null) parameters.put("cancelReason", cancelReason);
		return parameters;
	}
}

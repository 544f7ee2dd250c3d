/*
 * Collects the fields of a create request through setters and turns them into a parameter map with
 * toParameters. Nothing reads the fields back one by one, so the map is the only output.
 */
package com.ixvito.mtho2o.model.vote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4CreateViewItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String objId;
	private String saleType;
	private int witType;
	private String dicID;
	private String dicName;
	private String fstBookDate;
	private String secBookDate;
	private int isInvite;
	private String agentId;

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	public void setWitType(int witType) {
		this.witType = witType;
	}

	public void setDicID(String dicID) {
		this.dicID = dicID;
	}

	public void setDicName(String dicName) {
		this.dicName = dicName;
	}

	public void setFstBookDate(String fstBookDate) {
		this.fstBookDate = fstBookDate;
	}

	public void setSecBookDate(String secBookDate) {
		this.secBookDate = secBookDate;
	}

	public void setIsInvite(int isInvite) {
		this.isInvite = isInvite;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		// A new map is built on each call, so the caller may add to it without touching this
		// object.
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (objId != null) parameters.put("objId", objId);
		if (saleType != null) parameters.put("saleType", saleType);
		// witType and isInvite are ints, so they are always put, as 0 when never set; for example,
		// with only objId set the map holds objId, witType 0 and isInvite 0.
		parameters.put("witType", witType);
		if (dicID != null) parameters.put("dicID", dicID);
		if (dicName != null) parameters.put("dicName", dicName);
		if (fstBookDate != null) parameters.put("fstBookDate", fstBookDate);
		if (secBookDate != null) parameters.put("secBookDate", secBookDate);
		parameters.put("isInvite", isInvite);
		if (agentId != null) parameters.put("agentId", agentId);
		return parameters;
	}
}

/*
 * Holds one estate row as mutable string fields with plain getter and setter pairs.
 * EstateConverter fills the id, name, area, sub-area and crmAreaId fields from an M4GetNearEstate
 * and leaves itemType null.
 */
package com.ixvito.mtho2o.model.estate;

import java.io.Serializable;

/**
 * An estate, or a label row of the estate lists when itemType is CLEAR_HISTORY_LABEL, LIST_LABEL or SEARCH_LABEL.
 */
public class EstateItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ESTATE_ID;
	private String ESTATE_NAME;
	private String AREA_ID;
	private String AREA_NAME;
	private String SUB_AREA_ID;
	/**
	 * crmAreaId is the only id in camel case; EstateConverter copies it straight from
	 * M4GetNearEstate.getCrmAreaId.
	 */
	private String crmAreaId;
	/**
	 * Null for an estate row built by EstateConverter. The label kinds differ only in the string
	 * stored here, and nothing checks its value.
	 */
	private String itemType;

	public String getESTATE_ID() {
		return ESTATE_ID;
	}

	public void setESTATE_ID(String ESTATE_ID) {
		this.ESTATE_ID = ESTATE_ID;
	}

	public String getESTATE_NAME() {
		return ESTATE_NAME;
	}

	public void setESTATE_NAME(String ESTATE_NAME) {
		this.ESTATE_NAME = ESTATE_NAME;
	}

	public String getAREA_ID() {
		return AREA_ID;
	}

	public void setAREA_ID(String AREA_ID) {
		this.AREA_ID = AREA_ID;
	}

	public String getAREA_NAME() {
		return AREA_NAME;
	}

	public void setAREA_NAME(String AREA_NAME) {
		this.AREA_NAME = AREA_NAME;
	}

	public String getSUB_AREA_ID() {
		return SUB_AREA_ID;
	}

	public void setSUB_AREA_ID(String SUB_AREA_ID) {
		this.SUB_AREA_ID = SUB_AREA_ID;
	}

	public String getCrmAreaId() {
		return crmAreaId;
	}

	public void setCrmAreaId(String crmAreaId) {
		this.crmAreaId = crmAreaId;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
}

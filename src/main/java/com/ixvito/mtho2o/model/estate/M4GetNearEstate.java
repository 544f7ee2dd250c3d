/*
 * Holds one nearby estate as six read-only strings. EstateConverter.convert copies each of them
 * into the matching EstateItem setter, so a field added here must also be copied there to reach
 * the list.
 */
package com.ixvito.mtho2o.model.estate;

import java.io.Serializable;

public class M4GetNearEstate implements Serializable {

	private static final long serialVersionUID = 1L;

	private String estateId;
	private String estateName;
	private String areaId;
	private String areaName;
	private String subAreaId;
	private String crmAreaId;

	public String getEstateId() {
		return estateId;
	}

	public String getEstateName() {
		return estateName;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public String getSubAreaId() {
		return subAreaId;
	}

	public String getCrmAreaId() {
		return crmAreaId;
	}
}

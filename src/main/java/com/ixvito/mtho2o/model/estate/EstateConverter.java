package com.ixvito.mtho2o.model.estate;

/**
 * Turns an estate of the nearby search into a row of the estate lists.
 */
public class EstateConverter {

	public static EstateItem convert(M4GetNearEstate estate) {
		EstateItem item = new EstateItem();
		item.setESTATE_ID(estate.getEstateId());
		item.setESTATE_NAME(estate.getEstateName());
		item.setAREA_ID(estate.getAreaId());
		item.setAREA_NAME(estate.getAreaName());
		item.setSUB_AREA_ID(estate.getSubAreaId());
		item.setCrmAreaId(estate.getCrmAreaId());
		return item;
	}
}

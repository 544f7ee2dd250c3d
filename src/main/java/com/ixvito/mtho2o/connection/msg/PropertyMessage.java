/*
 * A chat message carrying a snapshot of one property, filled only by fromPropertyRec; there are no
 * setters, so its values stay as copied.
 */
package com.ixvito.mtho2o.connection.msg;

import com.ixvito.mtho2o.favorite.PropertyRec;

/**
 * A property card: a listing or, with sale type "N", a new-home project.
 */
public class PropertyMessage extends BaseMessage {

	private static final long serialVersionUID = 1L;

	private String propId;
	private String cityId;
	private String saleType;
	private String dicName;
	private String pic;
	private String price;

	/**
	 * Copies the id, city, sale type, name, picture and price; the PropertyRec's property type,
	 * area, room count and district are left out of the card.
	 */
	public static PropertyMessage fromPropertyRec(PropertyRec pr) {
		PropertyMessage pm = new PropertyMessage();
		pm.propId = pr.getPropId();
		pm.cityId = pr.getCityId();
		pm.saleType = pr.getSaleType();
		pm.dicName = pr.getDicName();
		pm.pic = pr.getPic();
		pm.price = pr.getPrice();
		return pm;
	}

	public String getPropId() {
		return propId;
	}

	public String getCityId() {
		return cityId;
	}

	public String getSaleType() {
		return saleType;
	}

	public String getDicName() {
		return dicName;
	}

	public String getPic() {
		return pic;
	}

	public String getPrice() {
		return price;
	}
}

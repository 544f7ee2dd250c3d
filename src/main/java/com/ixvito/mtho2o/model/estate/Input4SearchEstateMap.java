/*
 * Describes a map-area estate search: filters for property and sale type, the map type and zoom,
 * and two corner points, all turned into a parameter map by toParameters. The corner values are
 * strings and are neither ordered nor compared here, so swapped corners, or only one corner, are
 * sent unchanged.
 */
package com.ixvito.mtho2o.model.estate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The visible map box: mxp1/myp1 the north-east corner, mxp2/myp2 the south-west corner.
 */
public class Input4SearchEstateMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private String propertyType;
	private String saleType;
	private String mapType;
	private String zoomScale;
	private String mxp1;
	private String myp1;
	private String mxp2;
	private String myp2;

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	public void setMapType(String mapType) {
		this.mapType = mapType;
	}

	public void setZoomScale(String zoomScale) {
		this.zoomScale = zoomScale;
	}

	public void setMxp1(String mxp1) {
		this.mxp1 = mxp1;
	}

	public void setMyp1(String myp1) {
		this.myp1 = myp1;
	}

	public void setMxp2(String mxp2) {
		this.mxp2 = mxp2;
	}

	public void setMyp2(String myp2) {
		this.myp2 = myp2;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (propertyType != null) parameters.put("propertyType", propertyType);
		if (saleType != null) parameters.put("saleType", saleType);
		if (mapType != null) parameters.put("mapType", mapType);
		if (zoomScale != null) parameters.put("zoomScale", zoomScale);
		// The four corner keys are added independently. If, say, only mxp1 and myp1 are set, the
		// map holds just those two corner keys and the request carries half a box.
		if (mxp1 != null) parameters.put("mxp1", mxp1);
		if (myp1 != null) parameters.put("myp1", myp1);
		if (mxp2 != null) parameters.put("mxp2", mxp2);
		if (myp2 != null) parameters.put("myp2", myp2);
		return parameters;
	}
}

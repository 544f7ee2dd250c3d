/*
 * Gathers the position and map settings for a nearby-estate request through setters and returns
 * them as a parameter map from toParameters. Latitude, longitude and zoom travel as strings, so no
 * range or format is checked here, and the map holds only the fields that were set.
 */
package com.ixvito.mtho2o.model.estate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4GetNearEstate implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cityId;
	private String latitude;
	private String longitude;
	private String zoomScale;
	private String mapType;

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setZoomScale(String zoomScale) {
		this.zoomScale = zoomScale;
	}

	public void setMapType(String mapType) {
		this.mapType = mapType;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Each key matches its field name exactly; a null cityId simply leaves that key out.
		if (cityId != null) parameters.put("cityId", cityId);
		if (latitude != null) parameters.put("latitude", latitude);
		if (longitude != null) parameters.put("longitude", longitude);
		if (zoomScale != null) parameters.put("zoomScale", zoomScale);
		if (mapType != null) parameters.put("mapType", mapType);
		return parameters;
	}
}

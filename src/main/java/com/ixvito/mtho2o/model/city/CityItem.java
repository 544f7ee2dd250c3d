package com.ixvito.mtho2o.model.city;

import java.io.Serializable;

/**
 * A city of the city list: key is the city id.
 */
public class CityItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String title;

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}
}

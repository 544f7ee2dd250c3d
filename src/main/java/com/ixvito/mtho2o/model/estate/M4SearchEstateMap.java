/*
 * Holds one estate marker: its name, latitude and longitude as strings, and propNum as an int that
 * reads 0 when absent.
 */
package com.ixvito.mtho2o.model.estate;

import java.io.Serializable;

public class M4SearchEstateMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private String estateName;
	private String estateLatitude;
	private String estateLongitude;
	private int propNum;

	public String getEstateName() {
		return estateName;
	}

	public String getEstateLatitude() {
		return estateLatitude;
	}

	public String getEstateLongitude() {
		return estateLongitude;
	}

	public int getPropNum() {
		return propNum;
	}
}

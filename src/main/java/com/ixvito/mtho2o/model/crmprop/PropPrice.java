/*
 * A serializable date and price pair, both strings; with no setters, only deserialization fills
 * it.
 */
package com.ixvito.mtho2o.model.crmprop;

import java.io.Serializable;

public class PropPrice implements Serializable {

	private static final long serialVersionUID = 1L;

	private String priceDate;
	private String price;

	public String getPriceDate() {
		return priceDate;
	}

	public String getPrice() {
		return price;
	}
}

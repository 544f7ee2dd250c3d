/*
 * A serializable url and icon pair with no setters, so only deserialization fills it.
 */
package com.ixvito.mtho2o.model;

import java.io.Serializable;

public class LoanConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String icon;

	public String getUrl() {
		return url;
	}

	public String getIcon() {
		return icon;
	}
}

/*
 * A serializable key and title pair that is read-only and is filled only by deserialization.
 */
package com.ixvito.mtho2o.model;

import java.io.Serializable;

public class WebViewItem implements Serializable {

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

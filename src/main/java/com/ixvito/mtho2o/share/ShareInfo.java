package com.ixvito.mtho2o.share;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of a city's activity (title, image, description, url, ...): a key and its value.
 */
public class ShareInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;

	public ShareInfo fromMap(Map<String, Object> map) {
		key = map.get("key") == null ? null : map.get("key").toString();
		value = map.get("value") == null ? null : map.get("value").toString();
		return this;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}

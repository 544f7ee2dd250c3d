/*
 * A serializable holder of version data, the version, forceVersion, url and feature strings; with
 * no setters, only deserialization fills its fields.
 */
package com.ixvito.mtho2o.model;

import java.io.Serializable;

public class AppVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;
	private String forceVersion;
	private String url;
	private String feature;

	public String getVersion() {
		return version;
	}

	public String getForceVersion() {
		return forceVersion;
	}

	public String getUrl() {
		return url;
	}

	public String getFeature() {
		return feature;
	}
}

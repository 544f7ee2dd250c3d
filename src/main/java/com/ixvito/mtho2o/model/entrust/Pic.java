package com.ixvito.mtho2o.model.entrust;

import com.eagletsoft.mobi.common.http.service.ServiceClient;

import java.io.Serializable;

/**
 * A picture: uploaded (picId, createTime and picPath its URL on the server) or picked on the device
 * and not yet uploaded (createTime null, picPath a local file).
 */
public class Pic implements Serializable {

	private static final long serialVersionUID = 1L;

	private String picId;
	private String picPath;
	private String createTime;

	public String getPicId() {
		return picId;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getCreateTime() {
		return createTime;
	}

	/**
	 * The picture's address relative to the server base (ServiceClient's), as the server keeps it
	 * for a user picture; an address outside the server stays as it is.
	 */
	public String makeRelativePath() {
		String base = ServiceClient.getAbsoluteUrl("");
		if (picPath != null && picPath.startsWith(base)) {
			return picPath.substring(base.length());
		}
		return picPath;
	}
}

/*
 * Stand-in for the old Umeng share SDK's UMImage (not on any Maven repository): an image given
 * by its address.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {

	private String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

}

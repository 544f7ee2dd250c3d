package com.eagletsoft.mobi.common.threeparty.umeng;

import android.content.Context;

/**
 * The WeChat app id and secret the Umeng share service posts to WeChat and Moments with. The
 * share stand-in (stubs/) posts without them, so they are only kept.
 */
public class WxShareUtil {

	private static WxShareUtil instance = new WxShareUtil();

	private String appId;
	private String appSecret;

	public static WxShareUtil getInstance() {
		return instance;
	}

	public void init(Context context, String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}
}

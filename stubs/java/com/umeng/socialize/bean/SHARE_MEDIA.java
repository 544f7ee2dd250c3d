/*
 * Stand-in for the old Umeng share SDK's SHARE_MEDIA (not on any Maven repository): the
 * platforms the app shares to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, SINA, TENCENT
}

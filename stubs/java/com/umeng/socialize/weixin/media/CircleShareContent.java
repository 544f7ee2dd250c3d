/*
 * Stand-in for the old Umeng share SDK's CircleShareContent (not on any Maven repository): what
 * is shared to WeChat Moments; the same fields as a WeChat friend share.
 */
package com.umeng.socialize.weixin.media;

public class CircleShareContent extends WeiXinShareContent {

}

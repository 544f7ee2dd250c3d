/*
 * Part of the stand-in for the old Umeng share SDK (not on any Maven repository): what
 * UMSocialService.setShareMedia takes, an image or a WeChat share content.
 */
package com.umeng.socialize.media;

public interface UMediaObject {

}

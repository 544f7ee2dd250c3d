/*
 * Stand-in for the old Umeng share SDK's UMServiceFactory (not on any Maven repository).
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}

}

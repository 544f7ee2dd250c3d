/*
 * Stand-in for the old Umeng analytics SDK's AnalyticsConfig (not on any Maven repository; it
 * reports to Umeng's servers), so it does nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void setAppkey(String appkey) {
	}

}

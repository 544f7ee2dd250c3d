/*
 * Stand-in for Tencent Bugly's CrashReport. The real library sends crash reports to Tencent's
 * servers, and no run here may reach an outside host, so this does nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean debug) {
	}

}

package com.baidu.frontia.push;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Baidu cloud push (part of the Baidu frontia SDK), a service that can't be had here.
 * Plain: register hands back a push user id for this install (the same one until unregister), and
 * unregister drops it. Nothing is pushed; a test or a manual run starts PushConnectorActivity with
 * the extras a push would carry.
 */
public class CloudPush {

	private static final String PREFS = "cloud_push_standin";

	public static String register(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String pushUserId = prefs.getString("pushUserId", null);
		if (pushUserId == null) {
			pushUserId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("pushUserId", pushUserId).commit();
		}
		return pushUserId;
	}

	public static void unregister(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("pushUserId").commit();
	}
}

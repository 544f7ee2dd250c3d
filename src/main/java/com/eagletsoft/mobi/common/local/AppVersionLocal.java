package com.eagletsoft.mobi.common.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The installed app's version (versionName of the package) and whether the welcome pages are
 * still to be shown (until clearWelcome, kept across starts).
 */
public class AppVersionLocal {
	private static AppVersionLocal instance = new AppVersionLocal();

	private String current;
	private SharedPreferences prefs;

	public static AppVersionLocal getInstance() {
		return instance;
	}

	public void init(Context context) {
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			current = null;
		}
		prefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
	}

	public String getCurrent() {
		return current;
	}

	/**
	 * Whether version (dotted numbers, e.g. "1.2.10") is later than the installed one.
	 */
	public boolean isNew(String version) {
		if (version == null || version.trim().length() == 0) {
			return false;
		}
		String[] a = version.trim().split("\\.");
		String[] b = current == null ? new String[0] : current.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? number(a[i]) : 0;
			long y = i < b.length ? number(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	public boolean isNeedWelcome() {
		return !prefs.getBoolean("welcomed", false);
	}

	public void clearWelcome() {
		prefs.edit().putBoolean("welcomed", true).commit();
	}

	private static long number(String part) {
		String digits = part.replaceAll("[^0-9]", "");
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}
}

package com.ixvito.mtho2o.local;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.frontia.push.CloudPush;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.google.gson.Gson;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.UserInfo;

/**
 * The logged-in user and the device's push setting, kept across starts in SharedPreferences.
 * Listeners are told "user.login", "user.logout" and "user.update".
 */
public class UserLocal {

	private static final String PREFS = "user_local";

	private static UserLocal instance = new UserLocal();

	private Context context;
	private SharedPreferences prefs;
	private Gson gson = new Gson();

	private User current;
	private M4GetOtoUserInfo userDetail;

	private List<OnPropertyChangeListener> listeners = new CopyOnWriteArrayList<OnPropertyChangeListener>();

	public static UserLocal getInstance() {
		return instance;
	}

	private UserLocal() {
	}

	/**
	 * Loads what was kept by the last run.
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// a new start: no screen of an earlier one listens any more
		listeners.clear();
		current = read("user", User.class);
		userDetail = read("userDetail", M4GetOtoUserInfo.class);
	}

	public void login(User user, M4GetOtoUserInfo detail) {
		current = user;
		userDetail = detail;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user", gson.toJson(user));
		editor.putString("userDetail", gson.toJson(detail));
		if (detail != null && detail.getUserInfo() != null && detail.getUserInfo().getMobile() != null) {
			editor.putString("lastLoginName", detail.getUserInfo().getMobile());
		}
		editor.commit();
		fire("user.login", user);
	}

	/**
	 * Forgets the session; the last login name stays for the next login.
	 */
	public void exit() {
		current = null;
		userDetail = null;
		prefs.edit().remove("user").remove("userDetail").commit();
		fire("user.logout", null);
	}

	/**
	 * Keeps the changed profile of the logged-in user.
	 */
	public void updateUserIno(UserInfo userInfo) {
		if (userDetail == null) {
			return;
		}
		userDetail.setUserInfo(userInfo);
		prefs.edit().putString("userDetail", gson.toJson(userDetail)).commit();
		fire("user.update", userInfo);
	}

	/**
	 * @return the logged-in user, or null
	 */
	public User getCurrent() {
		return current;
	}

	public User getUser() {
		return current;
	}

	/**
	 * @return the logged-in user's id, or "" when nobody is logged in
	 */
	public String getCurrentUserId() {
		return current == null ? "" : String.valueOf(current.getUserId());
	}

	/**
	 * @return the logged-in user's detail, or null
	 */
	public M4GetOtoUserInfo getUserDetail() {
		return userDetail;
	}

	public String getLastLoginName() {
		return prefs.getString("lastLoginName", "");
	}

	public void setUserProtocol(String protocol) {
		prefs.edit().putString("userProtocol", protocol).commit();
	}

	public String getUserProtocol() {
		return prefs.getString("userProtocol", null);
	}

	public boolean isPushEnabled() {
		return prefs.getBoolean("pushEnabled", true);
	}

	/**
	 * Keeps the setting, and registers for push or unregisters when it changes.
	 */
	public void setPushEnabled(boolean enabled) {
		prefs.edit().putBoolean("pushEnabled", enabled).commit();
		if (enabled && getPushUserId() == null) {
			startPush();
		} else if (!enabled && getPushUserId() != null) {
			stopPush();
		}
	}

	/**
	 * Registers with the push service and keeps the push user id it hands back (sent to the
	 * server as deviceCode).
	 */
	public void startPush() {
		prefs.edit().putString("pushUserId", CloudPush.register(context)).commit();
	}

	public void stopPush() {
		CloudPush.unregister(context);
		prefs.edit().remove("pushUserId").commit();
	}

	/**
	 * @return the push user id, or null while not registered for push
	 */
	public String getPushUserId() {
		return prefs.getString("pushUserId", null);
	}

	public void addListener(OnPropertyChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(OnPropertyChangeListener listener) {
		listeners.remove(listener);
	}

	private void fire(String tag, Object data) {
		for (OnPropertyChangeListener listener : listeners) {
			listener.onChange(tag, this, data);
		}
	}

	private <T> T read(String key, Class<T> type) {
		String json = prefs.getString(key, null);
		return json == null ? null : gson.fromJson(json, type);
	}
}

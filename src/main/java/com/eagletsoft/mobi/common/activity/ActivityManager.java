package com.eagletsoft.mobi.common.activity;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;

/**
 * Keeps the open screens of the app and passes data-change notices between them: a screen that
 * changes shared data calls notifyDataChange with a tag, and every registered listener hears it.
 */
public class ActivityManager {

	private static ActivityManager instance = new ActivityManager();

	private List<Activity> activities = new ArrayList<Activity>();
	private List<OnPropertyChangeListener> listeners = new ArrayList<OnPropertyChangeListener>();

	public static ActivityManager getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every open screen.
	 */
	public void finishAll() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	public void addListener(OnPropertyChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(OnPropertyChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Calls onChange(tag, this manager, data) on every listener. A listener may remove itself
	 * while it is called.
	 */
	public void notifyDataChange(String tag, Object data) {
		for (OnPropertyChangeListener listener : new ArrayList<OnPropertyChangeListener>(listeners)) {
			listener.onChange(tag, this, data);
		}
	}
}

/*
 * Stand-in for the Baidu location SDK's LocationClient (not on any Maven repository; locating
 * needs a device). The fix comes from the system property "mtho2o.location" ("lat,lng,city",
 * handed over as a network fix, type 161); when it is not set every fix fails (type 62).
 * Fixes reach the registered listeners on the main looper.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final int TYPE_FAILED = 62;

	private Handler handler = new Handler(Looper.getMainLooper());
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;
	private boolean pending;

	private Runnable deliver = new Runnable() {
		@Override
		public void run() {
			pending = false;
			if (!started) {
				return;
			}
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Starts locating; one fix follows.
	 */
	public void start() {
		started = true;
		askForFix();
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Asks for one fix. A request made while another is still waiting gets that same fix.
	 * 
	 * @return 0 when asked, 1 when the client is not started
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		askForFix();
		return 0;
	}

	private void askForFix() {
		if (!pending) {
			pending = true;
			handler.post(deliver);
		}
	}

	private BDLocation locate() {
		String value = System.getProperty("mtho2o.location");
		if (value == null || value.length() == 0) {
			return new BDLocation(TYPE_FAILED, 0, 0, null);
		}
		String[] parts = value.split(",", 3);
		return new BDLocation(BDLocation.TypeNetWorkLocation, Double.parseDouble(parts[0].trim()),
				Double.parseDouble(parts[1].trim()), parts[2].trim());
	}

}

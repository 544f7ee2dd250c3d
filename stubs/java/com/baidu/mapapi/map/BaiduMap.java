/*
 * Stand-in for the Baidu map SDK's BaiduMap (not on any Maven repository; drawing a map needs a
 * renderer). It keeps the markers and the map status (centre, zoom and the box they give, see
 * MapStatus) and calls the app's listeners on the main looper: map loaded once a callback is set,
 * status change when the map is moved. There are no touches, so a test taps a marker with
 * performMarkerClick.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private Handler handler = new Handler(Looper.getMainLooper());
	private UiSettings uiSettings = new UiSettings();
	private MapStatus mapStatus = new MapStatus(new LatLng(39.915, 116.404), 12);
	private List<Marker> markers = new ArrayList<Marker>();
	private OnMapStatusChangeListener statusChangeListener;
	private OnMarkerClickListener markerClickListener;

	BaiduMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	/**
	 * Moves the map at once; the status change listener hears of it on the main looper.
	 */
	public void setMapStatus(MapStatusUpdate update) {
		final MapStatus status = new MapStatus(update.target, update.zoom);
		mapStatus = status;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (statusChangeListener != null) {
					statusChangeListener.onMapStatusChangeStart(status);
					statusChangeListener.onMapStatusChange(status);
					statusChangeListener.onMapStatusChangeFinish(status);
				}
			}
		});
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		this.statusChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	public Marker addOverlay(MarkerOptions options) {
		Marker marker = new Marker(options.position);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/**
	 * The markers now on the map, in the order added.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Taps a marker as a user would.
	 */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

}

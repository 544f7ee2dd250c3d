package com.eagletsoft.mobi.common.fragment.map;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

/**
 * Location clients and building markers over the Baidu map and location SDKs.
 */
public class BaiduMapUtil {

	private static BaiduMapUtil instance = new BaiduMapUtil();

	public static BaiduMapUtil getInstance() {
		return instance;
	}

	/**
	 * A new client for each caller, which registers its own listener and starts and stops it.
	 */
	public LocationClient getLocationClient(Context context) {
		return new LocationClient(context.getApplicationContext());
	}

	/**
	 * Puts a marker with the given image on the map at the building's place.
	 */
	public Marker addBuildingOverlay(BaiduMap map, double latitude, double longitude, BitmapDescriptor icon) {
		return map.addOverlay(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(icon));
	}
}

/*
 * Stand-in for the Baidu map SDK's LatLngBounds (not on any Maven repository): the box the map
 * shows.
 */
package com.baidu.mapapi.model;

public class LatLngBounds {

	public final LatLng northeast;
	public final LatLng southwest;

	public LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

}

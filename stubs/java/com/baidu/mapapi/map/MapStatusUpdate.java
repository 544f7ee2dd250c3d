/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate (not on any Maven repository): the centre and
 * zoom a map is moved to.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	final LatLng target;
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

}

/*
 * Stand-in for the Baidu map SDK's MapStatus (not on any Maven repository). There is no
 * renderer, so the visible box follows from centre and zoom by a plain rule: at zoom z the box
 * reaches 180 / 2^z degrees from the centre each way, half as far for each level closer.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {

	public final LatLng target;
	public final float zoom;
	public final LatLngBounds bound;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
		double half = 180 / Math.pow(2, zoom);
		this.bound = new LatLngBounds(new LatLng(target.latitude + half, target.longitude + half),
				new LatLng(target.latitude - half, target.longitude - half));
	}

}

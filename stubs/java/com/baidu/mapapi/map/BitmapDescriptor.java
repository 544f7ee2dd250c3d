/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor (not on any Maven repository): a marker
 * image; there is no renderer, so it holds nothing.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	BitmapDescriptor() {
	}

	public void recycle() {
	}

}

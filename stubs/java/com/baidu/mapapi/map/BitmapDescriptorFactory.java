/*
 * Stand-in for the Baidu map SDK's BitmapDescriptorFactory (not on any Maven repository); no
 * renderer, so the view is not drawn.
 */
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor();
	}

}

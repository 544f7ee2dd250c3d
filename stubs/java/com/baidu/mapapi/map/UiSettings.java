/*
 * Stand-in for the Baidu map SDK's UiSettings (not on any Maven repository); no renderer, so
 * gesture and compass switches do nothing.
 */
package com.baidu.mapapi.map;

public class UiSettings {

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

}

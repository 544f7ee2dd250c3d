/*
 * Stand-in for the old Umeng share SDK's SocializeConfig (not on any Maven repository); the
 * share stand-in shows no toasts, so closeToast does nothing.
 */
package com.umeng.socialize.bean;

public class SocializeConfig {

	public void closeToast() {
	}

}

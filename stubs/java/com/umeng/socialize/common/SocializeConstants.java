/*
 * Stand-in for the old Umeng share SDK's SocializeConstants (not on any Maven repository).
 */
package com.umeng.socialize.common;

public class SocializeConstants {

	public static String APPKEY;

}

/*
 * Stand-in for the Baidu navi SDK's util.common.StringUtils (not on any Maven repository): the
 * app only calls isEmpty, which is handed on to commons-lang3.
 */
package com.baidu.navisdk.util.common;

public class StringUtils {

	public static boolean isEmpty(String text) {
		return org.apache.commons.lang3.StringUtils.isEmpty(text);
	}

}

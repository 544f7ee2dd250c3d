/*
 * Holds a string key constant, readable by any implementer or caller.
 */
package com.ixvito.mtho2o.user.model;

public interface RegisterConstant {

	String INVITE_CODE = "INVITE_CODE";
	
}

/*
 * Holds a string key shared through this interface by its users.
 */
package com.ixvito.mtho2o.user.model;

public interface EstateConstant {

	String APPLY_SALE_TYPE = "apply_sale_type";
	
}

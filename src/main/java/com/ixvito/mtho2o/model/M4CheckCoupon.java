/*
 * A serializable reply that holds one message string and has no setter for it.
 */
package com.ixvito.mtho2o.model;

import java.io.Serializable;

public class M4CheckCoupon implements Serializable {

	private static final long serialVersionUID = 1L;

	private String msg;

	public String getMsg() {
		return msg;
	}
}

/*
 * Holds one read-only string, entrustId, which is null until filled.
 */
package com.ixvito.mtho2o.model.estate;

import java.io.Serializable;

public class M4AddOtoSaleEntrust implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entrustId;

	public String getEntrustId() {
		return entrustId;
	}
}

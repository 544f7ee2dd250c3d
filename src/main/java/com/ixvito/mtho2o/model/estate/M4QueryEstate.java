/*
 * Wraps a read-only list of EstateItem rows that is null until filled, so callers must check it
 * before iterating.
 */
package com.ixvito.mtho2o.model.estate;

import java.io.Serializable;
import java.util.List;

public class M4QueryEstate implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<EstateItem> estateList;

	public List<EstateItem> getEstateList() {
		return estateList;
	}
}

/*
 * Pairs a list of M4MySavePropItem rows with an int hasNextPage; both are read-only and read null
 * and 0 until filled.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;
import java.util.List;

public class M4MySaveProp implements Serializable {

	private static final long serialVersionUID = 1L;

	private int hasNextPage;
	private List<M4MySavePropItem> dataList;

	public int getHasNextPage() {
		return hasNextPage;
	}

	public List<M4MySavePropItem> getDataList() {
		return dataList;
	}
}

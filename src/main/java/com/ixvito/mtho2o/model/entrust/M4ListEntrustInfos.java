/*
 * Pairs a list of M4OtoEntrustInfos rows with an int hasNextPage; both are read-only here and read
 * null and 0 until filled.
 */
package com.ixvito.mtho2o.model.entrust;

import java.io.Serializable;
import java.util.List;

public class M4ListEntrustInfos implements Serializable {

	private static final long serialVersionUID = 1L;

	private int hasNextPage;
	private List<M4OtoEntrustInfos> dataList;

	public int getHasNextPage() {
		return hasNextPage;
	}

	public List<M4OtoEntrustInfos> getDataList() {
		return dataList;
	}
}

/*
 * A serializable, read-only page of listing rows, each a CrmPropItem.
 */
package com.ixvito.mtho2o.model.crmprop;

import java.io.Serializable;
import java.util.List;

/**
 * One page of listings; minSearchTime anchors the next page (QueryCRMParameters.searchTime).
 */
public class M4ListCrmProp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * hasNextPage is an int, not a boolean, so callers test its number.
	 */
	private int hasNextPage;
	private String minSearchTime;
	private List<CrmPropItem> dataList;

	public int getHasNextPage() {
		return hasNextPage;
	}

	public String getMinSearchTime() {
		return minSearchTime;
	}

	public List<CrmPropItem> getDataList() {
		return dataList;
	}
}

/*
 * Pairs a list of LinkageSummary rows with allCount, a boxed Integer that is null rather than 0
 * when not filled.
 */
package com.ixvito.mtho2o.model.linkage;

import java.io.Serializable;
import java.util.List;

public class LinkageList implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer allCount;
	private List<LinkageSummary> dataList;

	public Integer getAllCount() {
		return allCount;
	}

	public List<LinkageSummary> getDataList() {
		return dataList;
	}
}

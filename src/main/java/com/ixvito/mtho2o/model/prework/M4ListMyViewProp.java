/*
 * Pairs a list of ViewProp appointments with an int hasNextPage; the list reads null and the int 0
 * until filled.
 */
package com.ixvito.mtho2o.model.prework;

import java.io.Serializable;
import java.util.List;

public class M4ListMyViewProp implements Serializable {

	private static final long serialVersionUID = 1L;

	private int hasNextPage;
	private List<ViewProp> viewList;

	public int getHasNextPage() {
		return hasNextPage;
	}

	public List<ViewProp> getViewList() {
		return viewList;
	}
}

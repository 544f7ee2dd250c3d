package com.ixvito.mtho2o.fragment.adapter;

import com.ixvito.mtho2o.model.entrust.Pic;

/**
 * One row of a TwoColsAdapter: two pictures, the second may be null.
 */
public class TwoColObj {

	private Pic item1;
	private Pic item2;

	public TwoColObj(Pic item1, Pic item2) {
		this.item1 = item1;
		this.item2 = item2;
	}

	public Pic getItem1() {
		return item1;
	}

	public Pic getItem2() {
		return item2;
	}
}

/*
 * Two int counts, sales and rentals, which read as 0 when absent from the data.
 */
package com.ixvito.mtho2o.model.crmprop;

import java.io.Serializable;

public class M4GetCrmPropNum implements Serializable {

	private static final long serialVersionUID = 1L;

	private int saleNum;
	private int rentNum;

	public int getSaleNum() {
		return saleNum;
	}

	public int getRentNum() {
		return rentNum;
	}
}

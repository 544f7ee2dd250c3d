package com.ixvito.mtho2o.model.favobj;

import java.io.Serializable;

/**
 * isFav is 1 when the user has saved the object.
 */
public class M4IsFavObj implements Serializable {

	private static final long serialVersionUID = 1L;

	private int isFav;

	public int getIsFav() {
		return isFav;
	}
}

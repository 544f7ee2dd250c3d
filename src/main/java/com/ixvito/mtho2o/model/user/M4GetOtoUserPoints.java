/*
 * Holds a read-only int points value, which reads 0 when not filled.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;

public class M4GetOtoUserPoints implements Serializable {

	private static final long serialVersionUID = 1L;

	private int points;

	public int getPoints() {
		return points;
	}
}

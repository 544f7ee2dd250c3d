/*
 * Holds a single read-only int, voted, which reads 0 when the data leaves it out.
 */
package com.ixvito.mtho2o.model.didi;

import java.io.Serializable;

public class VoteBasic implements Serializable {

	private static final long serialVersionUID = 1L;

	private int voted;

	public int getVoted() {
		return voted;
	}
}

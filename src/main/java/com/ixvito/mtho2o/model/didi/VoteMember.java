/*
 * A serializable member record in which recommend is the only field with a setter, so it can
 * change after loading while every other field stays as read.
 */
package com.ixvito.mtho2o.model.didi;

import java.io.Serializable;

/**
 * An agent who answered a viewing request. Members sort best first: higher overallPt, then more
 * deals, then more viewings.
 */
public class VoteMember implements Serializable, Comparable<VoteMember> {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String title;
	private String userPic;
	private double overallPt;
	private int dealNum;
	private int inspecNum;
	private long updatedTime;
	private boolean recommend;

	public String getUserId() {
		return userId;
	}

	public String getTitle() {
		return title;
	}

	public String getUserPic() {
		return userPic;
	}

	public double getOverallPt() {
		return overallPt;
	}

	public int getDealNum() {
		return dealNum;
	}

	public int getInspecNum() {
		return inspecNum;
	}

	public long getUpdatedTime() {
		return updatedTime;
	}

	public boolean isRecommend() {
		return recommend;
	}

	public void setRecommend(boolean recommend) {
		this.recommend = recommend;
	}

	@Override
	public int compareTo(VoteMember another) {
		if (overallPt != another.overallPt) {
			// This returns -1 when this member scores higher, so an ascending sort such as
			// Collections.sort puts the best first; for example, 4.5 against 3.0 gives -1.
			return overallPt > another.overallPt ? -1 : 1;
		}
		if (dealNum != another.dealNum) {
			return dealNum > another.dealNum ? -1 : 1;
		}
		if (inspecNum != another.inspecNum) {
			return inspecNum > another.inspecNum ? -1 : 1;
		}
		// Members that are equal on all three keys give 0, so a stable sort keeps them in input
		// order; userId, updatedTime and recommend play no part in the order.
		return 0;
	}
}

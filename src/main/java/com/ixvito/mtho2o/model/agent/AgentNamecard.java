/*
 * An agent's card: the agent's UserInfo profile plus two int counts, deals and inspections, which
 * read 0 when unset.
 */
package com.ixvito.mtho2o.model.agent;

import com.ixvito.mtho2o.model.user.UserInfo;

import java.io.Serializable;

public class AgentNamecard implements Serializable {

	private static final long serialVersionUID = 1L;

	private UserInfo userInfo;
	private int dealNum;
	private int inspecTimes;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public int getDealNum() {
		return dealNum;
	}

	public int getInspecTimes() {
		return inspecTimes;
	}
}

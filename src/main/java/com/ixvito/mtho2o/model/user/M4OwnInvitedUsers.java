/*
 * A list of invited-user items; no code here assigns dataList, so it stays null until filled
 * elsewhere.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;
import java.util.List;

public class M4OwnInvitedUsers implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<M4OwnInvitedUsersItem> dataList;

	public List<M4OwnInvitedUsersItem> getDataList() {
		return dataList;
	}
}

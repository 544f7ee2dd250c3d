/*
 * One invited user with username, state and bouns as strings; the class has only getters, so
 * nothing here changes them.
 */
package com.ixvito.mtho2o.model.user;

import java.io.Serializable;

public class M4OwnInvitedUsersItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String state;
	private String bouns;

	public String getUsername() {
		return username;
	}

	public String getState() {
		return state;
	}

	public String getBouns() {
		return bouns;
	}
}

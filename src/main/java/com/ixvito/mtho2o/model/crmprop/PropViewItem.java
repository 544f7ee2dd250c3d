/*
 * One past viewing of a listing, its date and the agent's name, as held in
 * M4GetCrmPropDetail.propViewList.
 */
package com.ixvito.mtho2o.model.crmprop;

import java.io.Serializable;

public class PropViewItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String viewDate;
	private String viewAgentName;

	public String getViewDate() {
		return viewDate;
	}

	public String getViewAgentName() {
		return viewAgentName;
	}
}

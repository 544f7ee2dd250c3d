package com.ixvito.mtho2o.model.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input4ListMySaveProp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String page;
	private String pagesize;

	public void setPage(String page) {
		this.page = page;
	}

	public void setPagesize(String pagesize) {
		this.pagesize = pagesize;
	}

	/**
	 * The request parameters, named as the fields; a field left null is not sent.
	 */
	public Map<String, Object> toParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (page != null) parameters.put("page", page);
		if (pagesize != null) parameters.put("pagesize", pagesize);
		return parameters;
	}
}

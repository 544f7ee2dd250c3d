package com.ixvito.mtho2o.model;

import java.io.Serializable;

/**
 * One entry of a city's option lists: a label and its value (a range is sent as "min-max").
 */
public class Option implements Serializable {

	private static final long serialVersionUID = 1L;

	private String option_DESC;
	private String option_VALUE;

	public String getOption_DESC() {
		return option_DESC;
	}

	public String getOption_VALUE() {
		return option_VALUE;
	}
}

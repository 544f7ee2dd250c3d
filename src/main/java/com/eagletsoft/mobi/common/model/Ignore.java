package com.eagletsoft.mobi.common.model;

import java.io.Serializable;

/**
 * Result type of a call whose answer carries no data worth reading.
 */
public class Ignore implements Serializable {

	private static final long serialVersionUID = 1L;
}

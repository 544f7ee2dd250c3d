/*
 * Serializable holder for a list of estate items kept as search history.
 */
package com.ixvito.mtho2o.user.model;

import com.ixvito.mtho2o.model.estate.EstateItem;

import java.io.Serializable;
import java.util.ArrayList;

public class EstateSearchHistory implements Serializable {
	private ArrayList<EstateItem> history;
}

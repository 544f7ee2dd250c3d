package com.eagletsoft.mobi.common.adapter;

import java.io.Serializable;

/**
 * Paging of a list loaded page by page, pages counted from 1: next() is the page to ask for,
 * current(...) records the page that came back and whether another follows.
 */
public class PageManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private int page = 0;
	private int size = 10;
	private boolean hasNext = true;

	/**
	 * The page to load next; it does not move until current is called.
	 */
	public int next() {
		return page + 1;
	}

	public void current(int page, boolean hasNext) {
		this.page = page;
		this.hasNext = hasNext;
	}

	/**
	 * Records a loaded page of a list with allCount items in all.
	 */
	public void current(int page, int allCount) {
		current(page, page * size < allCount);
	}

	public boolean hasNext() {
		return hasNext;
	}

	/** The last page loaded, 0 before the first. */
	public int getPage() {
		return page;
	}

	public int getSize() {
		return size;
	}
}

package com.eagletsoft.mobi.common.adapter;

/**
 * Hears of a change: a tag naming what changed, the object that reports it and the new data.
 */
public interface OnPropertyChangeListener {

	void onChange(String tag, Object source, Object data);
}

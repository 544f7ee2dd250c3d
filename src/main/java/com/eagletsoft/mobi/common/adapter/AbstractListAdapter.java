package com.eagletsoft.mobi.common.adapter;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter over a list of T; subclasses make or refresh the row view of one item.
 * setData shows the given list itself (later changes to it show after notifyDataSetChanged);
 * replace shows a copy; append adds to the shown list.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {

	protected List<T> data = new ArrayList<T>();

	protected abstract View createOrUpdateView(int position, View convertView, T obj, ViewGroup parent);

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	public void replace(List<T> data) {
		this.data = new ArrayList<T>(data);
	}

	public void append(T obj) {
		data.add(obj);
	}

	public void append(List<T> list) {
		data.addAll(list);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createOrUpdateView(position, convertView, getItem(position), parent);
	}
}

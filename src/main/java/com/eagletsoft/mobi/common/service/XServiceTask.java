package com.eagletsoft.mobi.common.service;

import com.loopj.android.http.RequestHandle;

import java.util.Map;

/**
 * One step of an XServiceTaskManager run. doInBackground starts the request (passing the task
 * as the callback) or gives the result at once through process and returns null.
 */
public abstract class XServiceTask<T> implements IServiceCallback {
	private String tag;
	private XServiceTaskManager manager;

	public XServiceTask(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * The map shared by all tasks of the manager, handed to its callbacks at the end.
	 */
	public Map<String, Object> getContext() {
		return manager.context;
	}

	void setManager(XServiceTaskManager manager) {
		this.manager = manager;
	}

	protected abstract RequestHandle doInBackground();

	public abstract void onFinished(String tag, ServiceResult result);

	@Override
	public void process(String tag, ServiceResult result) {
		onFinished(tag, result);
		if (manager != null) {
			manager.taskFinished(this, result);
		}
	}
}

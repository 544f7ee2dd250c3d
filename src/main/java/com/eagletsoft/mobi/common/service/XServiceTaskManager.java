package com.eagletsoft.mobi.common.service;

import com.eagletsoft.mobi.common.service.progress.IProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs its tasks one after another in the order added. A result still in error after the task's
 * onFinished stops the run (onFailedOrCancelled); after the last task onFinished is called;
 * postFinished follows either. The indicator shows while the run goes on.
 */
public class XServiceTaskManager {
	private IProgressIndicator indicator;
	private List<XServiceTask> tasks = new ArrayList<XServiceTask>();
	private int current = -1;
	Map<String, Object> context = new HashMap<String, Object>();

	public XServiceTaskManager() {
	}

	public XServiceTaskManager(IProgressIndicator indicator) {
		this.indicator = indicator;
	}

	public XServiceTaskManager addTask(XServiceTask task) {
		task.setManager(this);
		tasks.add(task);
		return this;
	}

	public void start() {
		current = -1;
		if (indicator != null) {
			indicator.show();
		}
		next();
	}

	void taskFinished(XServiceTask task, ServiceResult result) {
		if (current < 0 || current >= tasks.size() || tasks.get(current) != task) {
			return;
		}
		if (result.isError()) {
			current = tasks.size();
			if (indicator != null) {
				indicator.fail();
			}
			onFailedOrCancelled(task.getTag(), false, context);
			postFinished(context);
		} else {
			next();
		}
	}

	private void next() {
		current++;
		if (current < tasks.size()) {
			tasks.get(current).doInBackground();
		} else {
			if (indicator != null) {
				indicator.dismiss();
			}
			onFinished(context);
			postFinished(context);
		}
	}

	public void onFinished(Map<String, Object> context) {
	}

	public void onFailedOrCancelled(String taskTag, boolean isCancelled, Map<String, Object> context) {
	}

	public void postFinished(Map<String, Object> context) {
	}
}

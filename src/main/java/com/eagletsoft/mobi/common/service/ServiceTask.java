package com.eagletsoft.mobi.common.service;

import com.eagletsoft.mobi.common.service.progress.IProgressIndicator;
import com.loopj.android.http.RequestHandle;

/**
 * One request with an indicator shown until its result has been handled.
 */
public abstract class ServiceTask implements IServiceCallback {
	private IProgressIndicator indicator;
	private boolean finished;

	public ServiceTask(IProgressIndicator indicator) {
		this.indicator = indicator;
	}

	public void start() {
		finished = false;
		indicator.show();
		RequestHandle handle = doInBackground();
		// no request was made and no result given: nothing will come
		if (handle == null && !finished) {
			indicator.dismiss();
		}
	}

	protected abstract RequestHandle doInBackground();

	public abstract void onFinished(ServiceResult result);

	@Override
	public void process(String tag, ServiceResult result) {
		finished = true;
		onFinished(result);
		if (result.isError()) {
			indicator.fail();
		} else {
			indicator.dismiss();
		}
	}
}

package com.eagletsoft.mobi.common.service.progress;

/**
 * Shown while requests run. fail() ends it after a failed run (an indicator that offers a retry
 * shows it then).
 */
public interface IProgressIndicator {
	void show();

	void dismiss();

	void fail();

	boolean isInProgress();
}

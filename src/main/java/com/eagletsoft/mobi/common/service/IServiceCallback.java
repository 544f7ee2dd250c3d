package com.eagletsoft.mobi.common.service;

/**
 * Receives the result of a request; tag is the one the request was made with.
 */
public interface IServiceCallback {
	void process(String tag, ServiceResult result);
}

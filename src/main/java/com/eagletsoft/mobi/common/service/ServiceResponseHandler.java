package com.eagletsoft.mobi.common.service;

import android.os.Looper;

import com.eagletsoft.mobi.common.cache.UrlCacheManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.Charset;

import cz.msebera.android.httpclient.Header;

/**
 * Turns the server's answer envelope into a ServiceResult for the callback, on the main thread.
 * This one keeps no data; JsonResponseHandler parses it into a type. No answer (a failed or
 * timed-out request, or a body that is no envelope) gives an error with errorCode 0.
 */
public class ServiceResponseHandler extends AsyncHttpResponseHandler {
	private String tag;
	private IServiceCallback callback;
	private String cacheKey;

	public ServiceResponseHandler(String tag, IServiceCallback callback) {
		super(Looper.getMainLooper());
		this.tag = tag;
		this.callback = callback;
	}

	/**
	 * A successful answer is kept in the UrlCacheManager under this key.
	 */
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		String body = responseBody == null ? "" : new String(responseBody, Charset.forName("UTF-8"));
		ServiceResult result;
		try {
			JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
			result = new ServiceResult();
			result.setError(envelope.has("error") && envelope.get("error").getAsBoolean());
			if (envelope.has("errorCode") && !envelope.get("errorCode").isJsonNull()) {
				result.setErrorCode(envelope.get("errorCode").getAsInt());
			}
			if (envelope.has("message") && !envelope.get("message").isJsonNull()) {
				result.setMessage(envelope.get("message").getAsString());
			}
			JsonElement data = envelope.get("data");
			if (data != null && !data.isJsonNull()) {
				result.setData(parseData(data));
			}
		} catch (RuntimeException e) {
			result = noAnswer();
		}
		if (cacheKey != null && !result.isError()) {
			UrlCacheManager.getInstance().put(cacheKey, body);
		}
		callback.process(tag, result);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		callback.process(tag, noAnswer());
	}

	protected Object parseData(JsonElement data) {
		return null;
	}

	private ServiceResult noAnswer() {
		ServiceResult result = new ServiceResult();
		result.setError(true);
		result.setErrorCode(0);
		return result;
	}
}

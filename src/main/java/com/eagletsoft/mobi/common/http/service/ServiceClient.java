package com.eagletsoft.mobi.common.http.service;

import android.os.Handler;
import android.os.Looper;

import com.eagletsoft.mobi.common.cache.UrlCacheManager;
import com.eagletsoft.mobi.common.service.ServiceResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

/**
 * Requests to the server whose base address is the system property "mtho2o.server"
 * (default http://127.0.0.1:8080/). GET answers of paths added to UrlCacheManager come from the
 * cache while it holds them.
 */
public class ServiceClient {
	private static String baseUrl;
	private static AsyncHttpClient client;
	private static Handler mainHandler;

	public static void init() {
		baseUrl = readBaseUrl();
		client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(1, 10000);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	private static String readBaseUrl() {
		String url = System.getProperty("mtho2o.server", "http://127.0.0.1:8080/");
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * A path relative to the server made absolute; an absolute URL stays as it is.
	 */
	public static String getAbsoluteUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		String base = baseUrl != null ? baseUrl : readBaseUrl();
		return base + (url.startsWith("/") ? url.substring(1) : url);
	}

	public static RequestHandle get(String url, Map<String, Object> parameters, final ServiceResponseHandler handler) {
		UrlCacheManager cm = UrlCacheManager.getInstance();
		if (cm.isSupported(url)) {
			String key = url + "?" + new TreeMap<String, Object>(parameters);
			final String cached = cm.get(key);
			if (cached != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.onSuccess(200, null, cached.getBytes(Charset.forName("UTF-8")));
					}
				});
				return null;
			}
			handler.setCacheKey(key);
		}
		return client.get(getAbsoluteUrl(url), toRequestParams(parameters), handler);
	}

	public static RequestHandle post(String url, Map<String, Object> parameters, ServiceResponseHandler handler) {
		return client.post(getAbsoluteUrl(url), toRequestParams(parameters), handler);
	}

	/**
	 * A multipart POST of the parameters and the stream as the part partName.
	 */
	public static RequestHandle upload(String url, Map<String, Object> parameters, String partName, InputStream is, String fileName, ServiceResponseHandler handler) {
		RequestParams params = toRequestParams(parameters);
		params.put(partName, is, fileName);
		return client.post(getAbsoluteUrl(url), params, handler);
	}

	private static RequestParams toRequestParams(Map<String, Object> parameters) {
		RequestParams params = new RequestParams();
		for (Map.Entry<String, Object> e : parameters.entrySet()) {
			if (e.getValue() != null) {
				params.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		return params;
	}
}

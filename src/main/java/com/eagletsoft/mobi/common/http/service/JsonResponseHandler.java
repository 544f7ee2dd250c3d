package com.eagletsoft.mobi.common.http.service;

import com.eagletsoft.mobi.common.service.IServiceCallback;
import com.eagletsoft.mobi.common.service.ServiceResponseHandler;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * The answer envelope into a ServiceResult whose data is of the given Class or Type.
 */
public class JsonResponseHandler extends ServiceResponseHandler {
	private static Gson gson = new Gson();

	private Type type;

	public JsonResponseHandler(String tag, Type type, IServiceCallback callback) {
		super(tag, callback);
		this.type = type;
	}

	@Override
	protected Object parseData(JsonElement data) {
		return gson.fromJson(data, type);
	}
}

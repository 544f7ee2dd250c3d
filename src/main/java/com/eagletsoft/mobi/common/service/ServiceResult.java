package com.eagletsoft.mobi.common.service;

/**
 * The server's answer envelope: {"error", "errorCode", "message", "data"}. errorCode 0 on an
 * error means no answer came (network failure or timeout).
 */
public class ServiceResult {
	private boolean error;
	private int errorCode;
	private String message;
	private Object data;

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}

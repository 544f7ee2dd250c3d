package com.eagletsoft.mobi.common.service.error;

import android.content.Context;
import android.widget.Toast;

import com.eagletsoft.mobi.common.R;
import com.eagletsoft.mobi.common.service.ServiceResult;

/**
 * Tells the user about a failed request: the server's message, or for no answer (errorCode 0)
 * that the network is unavailable.
 */
public class StandardErrorHandler {

	public static String getMessage(Context context, ServiceResult result) {
		if (result != null && result.getMessage() != null && result.getMessage().length() > 0) {
			return result.getMessage();
		}
		if (result == null || result.getErrorCode() == 0) {
			return context.getString(R.string.common_network_error);
		}
		return context.getString(R.string.common_service_error);
	}

	public static void handle(Context context, ServiceResult result) {
		Toast.makeText(context, getMessage(context, result), Toast.LENGTH_SHORT).show();
	}
}

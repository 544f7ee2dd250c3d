package com.ixvito.mtho2o.connection.chat;

import com.eagletsoft.mobi.common.http.service.JsonResponseHandler;
import com.eagletsoft.mobi.common.service.IServiceCallback;
import com.ixvito.mtho2o.model.entrust.Pic;

/**
 * The answer of an upload (otoUplService/uploadPic.do): its data is the stored Pic.
 */
public class PicUploadResonseHandler extends JsonResponseHandler {

	public PicUploadResonseHandler(String tag, IServiceCallback callback) {
		super(tag, Pic.class, callback);
	}
}

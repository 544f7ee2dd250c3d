/*
 * Opens the image viewer from the event source with any extras. The source is cast only to
 * Context, so it does not have to be an Activity.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.activity.image.ImageViewerActivity;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;

public class GoImageViewerHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Context context = (Context)evt.getSource();
		Intent it = new Intent(context, ImageViewerActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		// startActivity is called on the Context directly, and no result is requested from the
		// viewer.
		context.startActivity(it);
		return null;
	}

}

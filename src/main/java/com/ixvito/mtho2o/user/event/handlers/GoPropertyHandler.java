/*
 * Opens the property screen only when the event's extras do not flag an error. The extras must be
 * non-null, because they are read before any check.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.PropertyActivity;

public class GoPropertyHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		// Bundle.getBoolean returns false for a missing key, so extras without "error" still open
		// the screen, while "error" set to true skips it.
		Boolean isError = evt.getExtra().getBoolean("error");
		if(!isError){
			Activity context = (Activity)evt.getSource();
			Intent it = new Intent(context,PropertyActivity.class);
			it.putExtras(evt.getExtra());
			context.startActivity(it);
		}
		return null;
	}

}

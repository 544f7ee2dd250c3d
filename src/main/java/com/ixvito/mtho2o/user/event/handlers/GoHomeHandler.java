/*
 * Opens the main screen with any extras and finishes the source activity, so the activity that
 * raised the event is removed from the back stack.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.MainActivity;

public class GoHomeHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		Intent it = new Intent(context, MainActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		context.startActivity(it);
		context.finish();
		return null;
	}

}

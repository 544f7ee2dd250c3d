/*
 * Opens the location screen from the activity that raised the event, copying any extras onto the
 * intent, and waits for that screen to return a result.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.LocationActivity;

public class GetLocationHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		Intent it = new Intent(context, LocationActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		// The source activity's onActivityResult receives request code 1 when the location screen
		// closes.
		context.startActivityForResult(it, 1);
		return null;
	}

}

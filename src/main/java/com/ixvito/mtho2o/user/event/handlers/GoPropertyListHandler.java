/*
 * Opens the property list screen only when the event's extras do not flag an error, and copies the
 * extras onto the intent.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.PropertyListActivity;

public class GoPropertyListHandler implements IEventHandler {
	@Override
	public Bundle handle(Event evt) {
		// The extras are read here first, so they must be non-null. A missing "error" key reads as
		// false, so navigation goes ahead.
		Boolean isError = evt.getExtra().getBoolean("error");
		if(!isError){
			Activity context = (Activity)evt.getSource();
			Intent it = new Intent(context,PropertyListActivity.class);
			if( evt.getExtra() != null )
				it.putExtras(evt.getExtra());
			context.startActivity(it);
		}
		return null;
	}

}

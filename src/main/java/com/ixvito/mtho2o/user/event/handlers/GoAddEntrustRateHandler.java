/*
 * Opens the add-rate screen from the source activity and forwards the event's extras when there
 * are any. The source must be an Activity, or the cast fails.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.entrust.AddRateActivity;

public class GoAddEntrustRateHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		Intent it = new Intent(context, AddRateActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		context.startActivity(it);
		// No bundle goes back to the caller, because navigation is the handler's only effect.
		return null;
	}

}

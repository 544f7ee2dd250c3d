/*
 * Handles an event by starting the counselor cause update activity from the event's source,
 * passing along the event's extras when present.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.appointment.UpdateCounselorCauseActivity;

public class GoUpdateCounselorCauseHandler implements IEventHandler {

	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity) evt.getSource();
		Intent intent = new Intent(context, UpdateCounselorCauseActivity.class);
		if (evt.getExtra() != null) {
			intent.putExtras(evt.getExtra());
		}
		context.startActivity(intent);
		// The only effect is the started activity, so no result bundle is handed back.
		return null;
	}

}

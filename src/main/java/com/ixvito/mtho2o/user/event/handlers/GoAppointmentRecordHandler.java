/*
 * Opens the appointment record screen from the source activity, carrying over any extras, and
 * waits for a result.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.appointment.RecordActivity;

public class GoAppointmentRecordHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		Intent it = new Intent(context,RecordActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		// Request code 17 lets the source's onActivityResult recognise the result from the record
		// screen.
		context.startActivityForResult(it,17);
		return null;
	}

}

/*
 * Opens the house search screen from the source activity and forwards any extras.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.house.SearchHouseActivity;

public class GoHouseSearchHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		
		Intent it = new Intent(context, SearchHouseActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		context.startActivity(it);
		
		// Unlike most handlers here, it hands the event's own extras back to the caller, which is
		// null when the event had none.
		return evt.getExtra();
	}

}

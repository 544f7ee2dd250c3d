/*
 * Opens the agent selection screen from the source activity and passes on any extras. The screen
 * is started without a request code, so no result comes back to the caller.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.AgentSelectionActivity;

public class GoAgentSelectionHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		Intent it = new Intent(context, AgentSelectionActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		context.startActivity(it);
		return null;
	}

}

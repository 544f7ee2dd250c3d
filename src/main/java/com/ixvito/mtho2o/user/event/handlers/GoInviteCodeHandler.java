/*
 * Opens the invite-code screen from the source activity, copying any extras onto the intent, and
 * waits for a result.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.InviteCodeActivity;

public class GoInviteCodeHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		Intent it = new Intent(context, InviteCodeActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		// Request code 6 marks the invite-code screen's result in the source's onActivityResult.
		context.startActivityForResult(it,  6);
		return null;
	}

}

/*
 * Opens the registration screen from the source activity with any extras and waits for a result.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.my.RegisterActivity;

public class GoRegisterHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		Intent it = new Intent(context, RegisterActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		// Request code 10 identifies the registration result in the source's onActivityResult.
		context.startActivityForResult(it,  10);
		return null;
	}

}

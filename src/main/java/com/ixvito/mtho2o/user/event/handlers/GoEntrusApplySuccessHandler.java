/*
 * Opens the apply-success screen with any extras and then finishes the source activity. After
 * that, pressing back from the success screen skips the source screen.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.user.activity.entrust.ApplySuccessActivity;

public class GoEntrusApplySuccessHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		Intent it = new Intent(context,ApplySuccessActivity.class);
		if( evt.getExtra() != null )
			it.putExtras(evt.getExtra());
		context.startActivity(it);
		// finish runs after startActivity, so the intent has already been handed over before the
		// source closes.
		context.finish();
		return null;
	}

}

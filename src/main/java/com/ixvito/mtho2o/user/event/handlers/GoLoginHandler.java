/*
 * Opens the login screen for a result and replaces the default transition with the dialog enter
 * and exit animations. Any event extras are ignored.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.user.activity.my.LoginActivity;

public class GoLoginHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		Intent it = new Intent(context, LoginActivity.class);
		// Request code 9 identifies the login result in the source's onActivityResult.
		context.startActivityForResult(it,  9);
		// This is called right after startActivityForResult so that the custom animations apply to
		// this transition.
		context.overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
		return null;
	}

}

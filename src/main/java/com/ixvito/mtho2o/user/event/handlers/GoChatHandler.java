/*
 * Sends the user to a conversation screen chosen by the connection's inner id, or to login when
 * nobody is signed in. The event's extras are passed unchanged to whichever screen opens.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ChatActivity;
import com.ixvito.mtho2o.user.activity.FeedbackActivity;
import com.ixvito.mtho2o.user.activity.PushChatActivity;
import com.ixvito.mtho2o.user.event.ViewEvents;

public class GoChatHandler implements IEventHandler {
	
	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity)evt.getSource();
		
		// With no current user, the handler dispatches a GO_LOGIN event from the same source
		// activity instead of opening a chat, and the extras are not used.
		if (UserLocal.getInstance().getCurrent() == null)
			ThisApp.defaultDispatcher.dispatch(Event.make(ViewEvents.GO_LOGIN, context, null));
		else
		{
			// check connection type
			Connection conn = (Connection)evt.getExtra().get("connection");
			
			// Inner id 1 opens feedback, 3 opens push chat, and any other value, for example 2,
			// falls through to ordinary chat.
			if (conn.getInnerId() == 1)
			{
				// feedback
				Intent it = new Intent(context, FeedbackActivity.class);
				it.putExtras(evt.getExtra());
				context.startActivity(it);
			}
			else if (conn.getInnerId() == 3)
			{
				// push chat
				Intent it = new Intent(context, PushChatActivity.class);
				it.putExtras(evt.getExtra());
				context.startActivity(it);
			}
			else
			{
				Intent it = new Intent(context, ChatActivity.class);
				it.putExtras(evt.getExtra());
				context.startActivity(it);
			}
		}
		
		return null;
	}

}

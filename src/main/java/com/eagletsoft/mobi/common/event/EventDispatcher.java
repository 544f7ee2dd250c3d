package com.eagletsoft.mobi.common.event;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each event to the handler registered under the event's name. An event with no handler
 * is dropped and gives null.
 */
public class EventDispatcher {
	private Map<String, IEventHandler> handlers = new HashMap<String, IEventHandler>();

	public void register(String name, IEventHandler handler) {
		handlers.put(name, handler);
	}

	public Bundle dispatch(Event evt) {
		IEventHandler handler = handlers.get(evt.getName());
		if (handler == null) {
			return null;
		}
		return handler.handle(evt);
	}
}

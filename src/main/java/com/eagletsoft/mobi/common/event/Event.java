package com.eagletsoft.mobi.common.event;

import android.os.Bundle;

/**
 * A named request to do something (open a screen, most of the time), made by a source (the
 * Activity or Context asking) with optional extras.
 */
public class Event {
	private String name;
	private Object source;
	private Bundle extra;

	private Event(String name, Object source, Bundle extra) {
		this.name = name;
		this.source = source;
		this.extra = extra;
	}

	public static Event make(String name, Object source, Bundle extra) {
		return new Event(name, source, extra);
	}

	public String getName() {
		return name;
	}

	public Object getSource() {
		return source;
	}

	public Bundle getExtra() {
		return extra;
	}
}

/*
 * Handles an Event registered under its name in EventDispatcher; dispatch returns the handler's
 * Bundle.
 */
package com.eagletsoft.mobi.common.event;

import android.os.Bundle;

public interface IEventHandler {
	Bundle handle(Event evt);
}

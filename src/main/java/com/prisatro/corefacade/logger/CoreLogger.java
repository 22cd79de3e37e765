package com.prisatro.corefacade.logger;

import com.prisatro.util.Log;
import com.prisatro.util.LogModule;

public class CoreLogger {
	/**
	 * Writes the event's pairs as one line under the atm module.
	 */
	public void logUIEvent(KeyValueCollection collection) {
		// One line of key=value pairs in add order, for example "a=1 b=2".
		Log.i(LogModule.atm, collection.toString());
	}
}

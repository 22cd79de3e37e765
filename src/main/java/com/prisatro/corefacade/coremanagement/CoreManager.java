/*
 * Keeps one process-wide CoreManager, created when the class loads, which hands out its single
 * CoreLogger for telemetry events.
 */
package com.prisatro.corefacade.coremanagement;

import com.prisatro.corefacade.logger.CoreLogger;

public class CoreManager {
	private static final CoreManager s_service = new CoreManager();
	private final CoreLogger m_coreLogger = new CoreLogger();

	public static CoreManager getService() {
		return s_service;
	}

	public CoreLogger getCoreLogger() {
		return m_coreLogger;
	}
}

package com.prisatro.ipc;

/**
 * Brings the host app's task to the front when the messenger app hands control back.
 */
public interface TaskStateController {
	public void bringToForeground();
}

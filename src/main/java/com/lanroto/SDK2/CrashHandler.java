/*
 * Wraps the previous uncaught-exception handler: records the crash through the hub's error log,
 * then hands the thread and throwable on to that previous handler.
 */
package com.lanroto.SDK2;

class CrashHandler implements Thread.UncaughtExceptionHandler {
	final Hub hub;
	private final Thread.UncaughtExceptionHandler previousHandler;

	CrashHandler(Hub hub,
			Thread.UncaughtExceptionHandler previousHandler) {
		this.hub = hub;
		this.previousHandler = previousHandler;
	}

	public void uncaughtException(Thread thread, Throwable e) {
		try {
			hub.logError("CRASH", e);
		} catch (Throwable err) {
			// Ignore logging failures; the previous handler still runs.
		} finally {
			previousHandler.uncaughtException(thread, e);
		}
	}
}

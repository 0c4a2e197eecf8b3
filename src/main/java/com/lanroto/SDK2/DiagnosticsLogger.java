package com.lanroto.SDK2;

/**
 * Posts diagnostic records to the diagnostics service from a background
 * thread, retrying failed posts with a growing delay.
 * 
 */
public class DiagnosticsLogger extends TaskThread {

	String url;
	HttpClientWrapper http;
	long retryDelay = 1000;

	public DiagnosticsLogger(String baseUrl, String platform, int appVersion,
			String deviceUuid) {
		super("Diagnostic");
		// Daemon, so this thread does not keep the process alive.
		this.setDaemon(true);
		url = baseUrl + "/record/" + platform + "/" + appVersion + "/"
				+ deviceUuid;
		http = new HttpClientWrapper(5000);
	}

	/**
	 * Queued at the back, so posts already queued run first. Returns true without waiting.
	 */
	@Override
	public boolean quit() {
		// queue a quit task behind any pending tasks
		postTask(new QuitLoggerTask(this));
		return true;
	}

	final void decreaseDelay() {
		// Each success lowers the delay by 1000 ms, never below 1000.
		retryDelay = Math.max(1000, retryDelay - 1000);
	}

	final void increaseDelay() {
		// Each failure doubles the delay: 1000, 2000, 4000 and so on, capped at 60000.
		retryDelay = Math.min(60000, retryDelay * 2);
	}

	public void submit(String key, String body) {
		postTask(new LogPostTask(this, key, body));
	}

	/**
	 * Formats the exception, its causes and their stack traces as HTML-like
	 * lists and submits the result.
	 * 
	 * @param key
	 *            category suffix
	 * @param e
	 *            the exception
	 */
	public void logException(String key, Throwable e) {
		// Runs at least once, so e must not be null. Causes follow, each after "Caused by:".
		StringBuilder buf = new StringBuilder();
		do {
			buf.append(e.getClass().getName());
			if (e.getMessage() != null) {
				buf.append(e.getMessage());
			}
			buf.append("<list>");
			for (StackTraceElement elem : e.getStackTrace()) {
				buf.append("<li> ");
				buf.append(elem);
				buf.append("</li>");
			}
			buf.append("</list>");
			e = e.getCause();
			if (e != null)
				buf.append("<p>Caused by:");
		} while (e != null);
		submit("EXCEPTION:" + key, buf.toString());
	}

}

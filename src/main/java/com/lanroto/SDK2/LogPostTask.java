/*
 * Posts one diagnostics record with its category as a URL parameter and adjusts the owner's shared
 * retry delay.
 */
package com.lanroto.SDK2;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Does the actual HTTP POST
 *
 */
class LogPostTask implements Runnable {

	final DiagnosticsLogger owner;

	final private String category;
	private final String body;

	LogPostTask(DiagnosticsLogger logger, String category, String body) {
		owner = logger;
		this.category = category;
		this.body = body;
	}

	@Override
	public void run() {
		try {
			String req = owner.url + "?category=" + URLEncoder.encode(category);
			owner.http.post(req, body);
			owner.decreaseDelay();
		} catch (IOException e) {
			// A failed post reschedules this same task after the current delay, then doubles that
			// delay up to 60 s.
			owner.postDelayedTask(this, owner.retryDelay);
			owner.increaseDelay();
		}

	}

}

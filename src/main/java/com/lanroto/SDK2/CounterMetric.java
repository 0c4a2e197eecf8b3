/*
 * Counts events between reports: increment adds one, buildPayload turns a nonzero count into a
 * JSON event record, and execute zeroes it for the next interval.
 */
package com.lanroto.SDK2;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterMetric extends PeriodicTask {
	private int count;

	public CounterMetric(DiagnosticsLogger tracker, String name, long interval) {
		super(tracker, name, interval);
		this.tracker = tracker;
	}

	public CounterMetric(DiagnosticsLogger tracker, String name) {
		super(tracker, name);
		this.tracker = tracker;
	}

	public synchronized void increment() {
		count++;
	}

	protected synchronized void execute() {
		count = 0;
	}

	protected synchronized String buildPayload() throws JSONException {
		// A quiet interval yields null, which MetricReporter takes as nothing to submit.
		if (count == 0) {
			return null;
		} else {
			JSONObject obj = new JSONObject();
			obj.put("name", name);
			obj.put("type", "event");
			obj.put("cnt", count);
			return obj.toString();
		}
	}

	final DiagnosticsLogger tracker;

}

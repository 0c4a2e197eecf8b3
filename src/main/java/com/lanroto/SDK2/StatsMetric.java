/*
 * Keeps running statistics over the values added in each reporting interval. Count, sum and sum of
 * squares give the mean and population deviation, min and max track the extremes, and two
 * exponential averages with factors 0.99 and 0.9 follow recent values. buildPayload turns these
 * into a running JSON record, and execute clears them for the next interval.
 */
package com.lanroto.SDK2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsMetric extends PeriodicTask {
	private int count;
	private double sum;
	private double sumOfSquares;
	/**
	 * These start at the opposite extremes, so the first value replaces both.
	 */
	private double min = Double.MAX_VALUE;
	private double max = -Double.MAX_VALUE;
	private double[] averages;
	private double[] smoothingFactors = { 0.99, 0.9 };

	public StatsMetric(DiagnosticsLogger tracker, String name) {
		super(tracker, name);
		this.tracker = tracker;
	}

	public StatsMetric(DiagnosticsLogger tracker, String name, long interval) {
		super(tracker, name, interval);
		this.tracker = tracker;
	}

	public synchronized void add(double v) {
		sum += v;
		sumOfSquares += v * v;
		min = Math.min(min, v);
		max = Math.max(max, v);

		// The first value after a reset seeds every average, because execute zeroes count, so
		// averages never carry across intervals.
		if (count == 0) {
			averages = new double[smoothingFactors.length];
			for (int i = 0; i < smoothingFactors.length; i++) {
				averages[i] = v;
			}
		} else {
			// Each average keeps its factor times the old value plus the rest of the new one:
			// factor 0.9, average 10 and value 20 give 0.9*10 + 0.1*20 = 11.
			for (int i = 0; i < smoothingFactors.length; i++) {
				averages[i] = smoothingFactors[i] * averages[i]
						+ (1.0 - smoothingFactors[i]) * v;
			}
		}

		count++;
	}

	/**
	 * averages is left as it is, but the next add reseeds it because count is 0.
	 */
	protected synchronized void execute() {
		count = 0;
		sum = 0.0;
		sumOfSquares = 0.0;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
	}

	protected synchronized String buildPayload() throws JSONException {
		if (count == 0) {
			return null;
		} else {
			double avg = sum / count;
			// Population deviation from the running sums: values 1 and 3 give avg 2 and 10/2 - 4 =
			// 1, so std 1. Rounding may leave equal values a tiny negative variance, read as 0.
			double std = Math.sqrt(Math.max(0, sumOfSquares / count - avg * avg));

			JSONObject obj = new JSONObject();
			obj.put("name", name);
			obj.put("type", "running");
			obj.put("count", count);
			obj.put("min", min);
			obj.put("avg", avg);
			obj.put("std", std);
			obj.put("max", max);

			JSONArray arr = new JSONArray();
			for (double v : averages) {
				arr.put(v);
			}
			obj.put("values", arr);
			return obj.toString();
		}
	}

	final DiagnosticsLogger tracker;

}

/*
 * Runs one reporting round for a periodic metric: submits its payload if there is one, resets it
 * through execute, then reposts itself after the metric's interval.
 */
package com.lanroto.SDK2;

import org.json.JSONException;

class MetricReporter implements Runnable {
    final PeriodicTask metric;

    MetricReporter(PeriodicTask task) {
        metric = task;
    }

    @Override
    public void run() {
        try {
            String buff = metric.buildPayload();
            if (buff != null) {
                metric.diagnostics.submit(metric.name, buff);
            }
        } catch (JSONException e) {
            metric.diagnostics.logException(metric.name, e);
        }

        // The reset runs even when building the payload failed, so that round's data is dropped
        // rather than carried over.
        metric.execute();

        metric.diagnostics.postDelayedTask(this, metric.interval);
    }
}

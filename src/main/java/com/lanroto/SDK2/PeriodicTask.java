/*
 * Base for work repeated on the diagnostics thread: the constructor runs execute once right away,
 * then schedules a MetricReporter after the interval.
 */
package com.lanroto.SDK2;

import org.json.JSONException;

public abstract class PeriodicTask {
    final DiagnosticsLogger diagnostics;
    Runnable task;
    protected String name;
    protected long interval;

    public PeriodicTask(DiagnosticsLogger diagnostics, String name) {
        this(diagnostics, name, 5000);
    }

    public PeriodicTask(DiagnosticsLogger diagnostics, String name, long interval) {
        this.diagnostics = diagnostics;
        this.task = new MetricReporter(this);
        this.name = name;
        this.interval = interval != 0 ? interval : 5000;

        // Runs before any subclass constructor body, so execute must not rely on subclass fields
        // being set.
        execute();
        diagnostics.postDelayedTask(task, this.interval);
    }

    protected abstract void execute();

    protected abstract String buildPayload() throws JSONException;
}

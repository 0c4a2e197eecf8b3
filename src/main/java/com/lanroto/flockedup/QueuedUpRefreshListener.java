/*
 * ActionListener whose onReset reloads the queue of the QueuedUpActivity it was built for.
 */
package com.lanroto.flockedup;

class QueuedUpRefreshListener extends ActionListener {
	final QueuedUpActivity activity;
	QueuedUpRefreshListener(QueuedUpActivity activity) {
		this.activity = activity;
	}
	@Override
    void onReset() {
        activity.refreshQueue();
    }
}

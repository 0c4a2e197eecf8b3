package com.lanroto.flockedup;

class QueuedUpRefreshTask extends ActionListener {
	final QueuedUpActivity activity;
	QueuedUpRefreshTask(QueuedUpActivity activity) {
		this.activity = activity;
	}
	@Override
    void onReset() {
        activity.refreshQueue();
    }
}

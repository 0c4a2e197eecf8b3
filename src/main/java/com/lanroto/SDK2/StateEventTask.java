/*
 * Runnable built by HubState.enqueue; run checks the event's type, sending a NearbyResult to
 * onCheckFailed and anything else, cast to LocationEvent, to onLocationEvent.
 */
package com.lanroto.SDK2;

/**
 * Hands a location result or event to a state on the hub thread.
 */
class StateEventTask implements Runnable {
	final HubState state;
	private final Object event;

	StateEventTask(HubState state, Object event) {
		this.state = state;
		this.event = event;
	}

	@Override
	public void run() {
		if (event instanceof NearbyResult)
			state.onCheckFailed((NearbyResult) event);
		else
			state.onLocationEvent((LocationEvent) event);
	}
}

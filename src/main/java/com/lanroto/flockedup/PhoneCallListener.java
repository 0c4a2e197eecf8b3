package com.lanroto.flockedup;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneCallListener extends PhoneStateListener {

	final PlaybackThread owner;

	/**
	 * Saved when a call starts and passed back to setPaused once the phone is idle again.
	 */
	boolean wasPlaying = false;

	PhoneCallListener(PlaybackThread owner) {
		this.owner = owner;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// Any state other than idle, ringing or off-hook, pauses output.
		boolean isIdle = (state == TelephonyManager.CALL_STATE_IDLE);
		if (!isIdle) {
			wasPlaying = owner.isOutputActive();
			owner.setPaused(true);
		} else {
			owner.setPaused(wasPlaying);
		}
		super.onCallStateChanged(state, incomingNumber);
	}
}

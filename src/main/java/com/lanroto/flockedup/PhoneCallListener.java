/*
 * Pauses audio output while a phone call is ringing or active, and restores the pause state it had
 * before the call once the phone returns to idle.
 */
package com.lanroto.flockedup;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneCallListener extends PhoneStateListener {

	final PlaybackThread owner;

	boolean wasPaused = false;
	/**
	 * A call can give several non-idle states (ringing, then off-hook); only the first saves.
	 */
	private boolean inCall = false;

	PhoneCallListener(PlaybackThread owner) {
		this.owner = owner;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		boolean isIdle = (state == TelephonyManager.CALL_STATE_IDLE);
		if (!isIdle) {
			if (!inCall)
				wasPaused = owner.isOutputPaused();
			inCall = true;
			owner.setPaused(true);
		} else {
			inCall = false;
			// An idle report with no call before it restores wasPaused, which starts false, so
			// output is unpaused.
			owner.setPaused(wasPaused);
		}
		super.onCallStateChanged(state, incomingNumber);
	}
}

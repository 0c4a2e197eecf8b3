/*
 * Shows a long toast made by formatting R.string.solo with the joining player's name;
 * FlockEventHandler posts it for join messages while the player is solo.
 */
package com.lanroto.flockedup;

import android.widget.Toast;

class ShowJoinToastRunnable implements Runnable {
	final FlockEventHandler owner;
	private final String name;
	
	ShowJoinToastRunnable(FlockEventHandler owner, String name) {
		this.owner = owner;
		this.name = name;
	}
	
	@Override
	public void run() {
		Toast.makeText(owner.owner.getApplicationContext(), String.format(owner.owner.getResources().getString(R.string.solo), name), Toast.LENGTH_LONG)
			.show();
	}
}

/*
 * Runnable posted to the music sync thread that deletes every inventory row tagged with one device
 * id and then tells the current change listener to refresh.
 */
package com.lanroto.flockedup;

class DeviceDeleteTask implements Runnable {
	final MusicSyncThread owner;
	private final int deviceId;
	DeviceDeleteTask(MusicSyncThread owner, final int deviceId) {
		this.owner = owner;
		this.deviceId = deviceId;
	}
	public void run() {
		String[] whereArgs = { String.valueOf(deviceId) };
		owner.dbHelper.getWritableDatabase().delete(
				"inventory", "device = ?", whereArgs);
		owner.changes.onRefresh();
	}
}

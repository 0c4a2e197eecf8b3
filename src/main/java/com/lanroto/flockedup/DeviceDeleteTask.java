package com.lanroto.flockedup;

class DeviceDeleteTask implements Runnable {
	final MusicSyncThread owner;
	private final int deviceId;
	DeviceDeleteTask(MusicSyncThread owner, final int d) {
		this.owner = owner;
		deviceId = d;
	}
	public void run() {
		String[] wahere = { String.valueOf(deviceId) };
		owner.dbHelper.getWritableDatabase().delete(
				"inventory", "device = ?", wahere);
		owner.changes.onRefresh();
	}
}

/*
 * Runnable that hands one inventory JSON object to MusicSyncThread.storeInventory when run, so
 * storing can be queued as a task.
 */
package com.lanroto.flockedup;

import org.json.JSONObject;

class InventoryStoreTask implements Runnable {
    private final JSONObject json;
    final MusicSyncThread owner;
    
    InventoryStoreTask(MusicSyncThread owner, JSONObject json) {
        this.owner = owner;
        this.json = json;
    }
    
    @Override
    public void run() {
        // Passes the JSON to the owner on whichever thread runs this task.
        owner.storeInventory(json);
    }
}

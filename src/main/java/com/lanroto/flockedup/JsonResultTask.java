package com.lanroto.flockedup;

import org.json.JSONObject;

class JsonResultTask implements Runnable {
    private final JSONObject json;
    final MusicSyncThread owner;
    
    JsonResultTask(MusicSyncThread owner, JSONObject json) {
        this.owner = owner;
        this.json = json;
    }
    
    @Override
    public void run() {
        // Passes the JSON to the owner on whichever thread runs this task.
        owner.storeInventory(json);
    }
}

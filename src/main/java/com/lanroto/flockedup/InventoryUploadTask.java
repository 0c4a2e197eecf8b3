/*
 * Runs as a task that sends the JSON inventory given at construction to the whole session as a
 * "mine" message through the owner's server link. An encoding failure is logged under "inventory"
 * and not thrown.
 */
package com.lanroto.flockedup;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

class InventoryUploadTask implements Runnable {
    private final JSONObject inventory;
    final MusicSyncThread owner;
    
    InventoryUploadTask(MusicSyncThread owner, JSONObject inventory) {
        this.owner = owner;
        this.inventory = inventory;
    }
    
    @Override
    public void run() {
        try {
            owner.service.server.sendMessage(com.lanroto.SDK2.Recipient.SESSION, null, "mine", null, inventory.toString());
        } catch (UnsupportedEncodingException e) {
            owner.service.server.logError("inventory", e);
        }
    }
}

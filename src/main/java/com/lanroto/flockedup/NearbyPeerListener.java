/*
 * Handles server events for the Nearby screen. It keeps the base join handling and then rebuilds
 * the member list so a member who has just joined appears.
 */
package com.lanroto.flockedup;

import org.json.JSONException;
import org.json.JSONObject;

class NearbyPeerListener extends FlockEventHandler {
    final NearbyActivity activity;
    
    NearbyPeerListener(NearbyActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onJoinMessage(JSONObject message) throws JSONException {
        super.onJoinMessage(message);
        activity.refreshPeople();
    }
}

/*
 * Acts as a queue change tracker that rebuilds the Nearby member list on every refresh callback.
 */
package com.lanroto.flockedup;

class NearbyActivityListener extends ActionListener {
    final NearbyActivity activity;
    
    NearbyActivityListener(NearbyActivity activity) {
        this.activity = activity;
    }
    
    @Override
    void onRefresh() {
        activity.refreshPeople();
    }
}

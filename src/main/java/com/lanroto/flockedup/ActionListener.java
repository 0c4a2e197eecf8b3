package com.lanroto.flockedup;

/**
 * Listener with empty callbacks; subclasses override the ones they need.
 */
class ActionListener {
    /**
     * Does nothing here. NearbyActivityListener overrides it to refresh the member list.
     */
    void onRefresh() {
    }
    
    void onReset() {
    }
}

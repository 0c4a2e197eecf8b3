/*
 * Rebuilds the Nearby member list from the service's member map. It skips any member whose
 * nickname contains "flockedup" in any letter case, then switches between the list and the empty
 * view.
 */
package com.lanroto.flockedup;

import android.view.View;


class NearbyRefreshTask implements Runnable {
    final NearbyActivity activity;
    
    NearbyRefreshTask(NearbyActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        activity.peopleAdapter.clear();
        for (Member p : activity.service.members.values()) {
            if (!p.nickname.toLowerCase().contains("flockedup")) {
                activity.peopleAdapter.add(p);
            }
        }
        activity.peopleAdapter.notifyDataSetChanged();
        // The count is taken from the whole map, filtered members included. A map with one member
        // therefore shows the empty view even if that member was added.
        if (activity.service.members.size() < 2) {
            activity.emptyView.setVisibility(View.VISIBLE);
            activity.peopleList.setVisibility(View.GONE);
        } else {
            activity.emptyView.setVisibility(View.GONE);
            activity.peopleList.setVisibility(View.VISIBLE);
        }
    }
}

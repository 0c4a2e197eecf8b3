/*
 * Orders tracks for the queue with the highest net votes first and the lower seq winning among
 * equal votes. Tracks with the same uri compare as equal, whatever their votes.
 */
package com.lanroto.flockedup;

import java.util.Comparator;

class ScoreComparator implements Comparator<Track> {
    final MusicSyncThread owner;
    
    @Override
    public int compare(Track a, Track b) {
        return compareSongs(a, b);
    }
    
    ScoreComparator(MusicSyncThread owner) {
        this.owner = owner;
    }
    
    public int compareSongs(Track a, Track b) {
        if (a.uri.equals(b.uri)) {
            return 0;
        }
        
        // Each net vote outweighs 1000 seq steps. For example, 3 up, 1 down and seq 5 give 1995,
        // which ranks above 1 up and seq 0 at 1000.
        int aWeight = (a.upvotes - a.downvotes) * 1000 - a.seq; 
        int bWeight = (b.upvotes - b.downvotes) * 1000 - b.seq;
        
        if (aWeight > bWeight) {
            return -1;
        } else if (aWeight < bWeight) {
            return 1;
        } else {
            return 0;
        }
    }
}

/*
 * Rescans the local music library from its start: the media reader is rewound before
 * scanLocalLibrary runs.
 */
package com.lanroto.flockedup;

class RefreshTask implements Runnable {
    final MusicSyncThread owner;
    
    RefreshTask(MusicSyncThread owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        owner.mediaReader.rewind();
        owner.scanLocalLibrary();
    }
}

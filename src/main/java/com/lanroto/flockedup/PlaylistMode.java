/*
 * Enumerates three states: PLAYLISTS, SONGS and EDIT, with no behaviour attached.
 */
package com.lanroto.flockedup;

enum PlaylistMode {
    PLAYLISTS,
    SONGS,
    EDIT
}

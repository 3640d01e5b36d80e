package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/**
 * Receives the tag details of a track for the track info dialog, on the main thread.
 */
interface InfoCallback {
    void onInfoLoaded(TrackDetails details);
}

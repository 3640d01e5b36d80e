/*
 * Callback that fills the track-info fields of audio from loaded details and then shows dialog 2.
 * It first dismisses dialog 3 and clears the pending task and track. Null details leave artist,
 * album and year empty, and the shoutcast field is always cleared.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

final class Audio445550_TrackInfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio445550 audio;

    Audio445550_TrackInfoCallback(Audio445550 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackDetails details) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = this.item.title;
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Removing first makes showDialog build dialog 2 anew from these fields.
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}

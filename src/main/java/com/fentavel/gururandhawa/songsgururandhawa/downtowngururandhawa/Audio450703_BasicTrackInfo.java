/*
 * Runnable that shows track info for an item from its title and description alone, with artist,
 * album, year and shoutcast set empty. It dismisses dialog 3, clears the pending task and track,
 * and removes dialog 2 before showing it.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

final class Audio450703_BasicTrackInfo implements Runnable {
    final AudioItem item;
    final Audio450703 audio;

    Audio450703_BasicTrackInfo(Audio450703 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrack = null;
        // Unlike the callback version, the scroll position is reset here before the fields are filled.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Removing first makes showDialog build dialog 2 anew from the fields just set.
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

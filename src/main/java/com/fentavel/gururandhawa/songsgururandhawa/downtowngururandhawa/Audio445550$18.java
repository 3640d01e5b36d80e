package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/**
 * Opens the track info dialog with only the title and description; all other fields are left
 * blank.
 */
final class Audio445550$18 implements Runnable {
    final AudioItem item;
    final Audio445550 audio;

    Audio445550$18(Audio445550 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio445550.access$5300(audio);
        // Unlike the callback version, access$5500 runs here before the fields are filled.
        Audio445550.access$5500(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio445550.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

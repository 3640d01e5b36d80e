package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/**
 * Opens the track info dialog with only the title and description; all other fields are left
 * blank.
 */
final class Audio450703$18 implements Runnable {
    final AudioItem item;
    final Audio450703 audio;

    Audio450703$18(Audio450703 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio450703.access$5300(audio);
        // Unlike the callback version, access$5500 runs here before the fields are filled.
        Audio450703.access$5500(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio450703.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

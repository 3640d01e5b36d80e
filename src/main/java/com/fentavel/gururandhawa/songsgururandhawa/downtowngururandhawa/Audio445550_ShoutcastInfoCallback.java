/*
 * Callback for one item's metadata load: on success it passes the item and metadata to
 * showShoutcastInfo, and for error codes -3 or -1 it keeps the failing source in lastBadHtml.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

final class Audio445550_ShoutcastInfoCallback implements MetadataTask.LoadCallback {
    final AudioItem item;
    final Audio445550 audio;

    Audio445550_ShoutcastInfoCallback(Audio445550 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata theMetadata) {
        audio.showShoutcastInfo(item, theMetadata);
    }

    @Override
    public final void onError(String theSource, int theError) {
        if ((theError == -3) || (theError == -1)) audio.lastBadHtml = theSource;
    }
}

package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/**
 * Artist, album and year read from a track's tag; a field is null when the tag has none.
 */
class TrackDetails {
    public String artist;
    public String album;
    public String year;

    /**
     * A tag reader listener that hands the tag's details to callback (both run on the main
     * thread).
     */
    static TagReaderTask.Listener listener(final InfoCallback callback) {
        return new TagReaderTask.Listener() {
            @Override
            public void onResult(String title, String album, String artist, String year) {
                TrackDetails details = new TrackDetails();
                details.artist = artist;
                details.album = album;
                details.year = year;
                callback.onInfoLoaded(details);
            }
        };
    }
}

package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/**
 * The figures a Shoutcast v1 server reports on its /7.html page. empty() stands for "no figures"
 * and is recognised by identity.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The current song title, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page, whose body is
     * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * (the song title may hold commas). Returns null when the page has no such body and throws
     * NumberFormatException when a figure is not a number.
     */
    static ShoutcastMetadata parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        if (start < 0 || end < start) return null;
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length != 7) return null;
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.serverStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}

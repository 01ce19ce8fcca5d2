package com.ralteza.custom.charlysfunradio;

import java.util.Locale;

/**
 * The statistics of a Shoutcast v1 server, as its page 7.html reports them.
 */
public class ShoutcastStats {

    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    /** 1 while the server has a source (online), 0 otherwise. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared instance that stands for "no statistics"; callers compare it by reference.
     */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page, whose body is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The song title is the rest of the line, commas included.
     *
     * @return the statistics, or null when html is no statistics page
     */
    static ShoutcastStats parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastStats stats = new ShoutcastStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }
}

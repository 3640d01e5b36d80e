package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its Shoutcast v1 server's /7.html page (same scheme, host
 * and port as the stream URL). Error codes: -1 the reply is not a 7.html stats page, -2 the
 * server could not be reached or read, -3 the stats hold something that is not a number. After an
 * error the callback gets onError, then onLoaded(ShoutcastMetadata.empty()). Both run on the main
 * thread; a cancelled task calls neither.
 */
class MetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    interface LoadCallback {
        void onLoaded(ShoutcastMetadata metadata);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_CHARS = 4096;

    private final LoadCallback callback;
    private String url;
    private int error;

    MetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = readStats(url);
        } catch (IOException e) {
            error = -2;
            return ShoutcastMetadata.empty();
        }
        try {
            ShoutcastMetadata metadata = page == null ? null : ShoutcastMetadata.parse(page);
            if (metadata != null) return metadata;
            error = -1;
        } catch (NumberFormatException e) {
            error = -3;
        }
        return ShoutcastMetadata.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (error != 0) callback.onError(url, error);
        callback.onLoaded(metadata);
    }

    /** The first MAX_CHARS of the /7.html reply, or null when the server answers it with an error. */
    private static String readStats(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast v1 server serves the audio stream, not the page, to clients that are
            // not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder page = new StringBuilder();
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                for (int n; page.length() < MAX_CHARS && (n = in.read(buffer)) > 0; ) page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }
}

package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.content.Context;
import android.content.res.Resources;

import com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioItem.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and repeat and shuffle modes. A screen builds it
 * from its resource arrays (Builder); the playlist managers expand its .m3u and .pls entries
 * (PlaylistExpander) and save it to or load it from JSON in the app's files dir (PlaylistLoader).
 * Shuffling reorders the list itself, so playback always follows the list order.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Set by Builder(Context); the expander reads asset lists through it. */
    private static Context appContext;

    public String id, name, folder, ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public long loadTime, lastExpanded;
    public String songDir, songInfoDir;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    /** folder is the part of name before its last '/'. */
    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(name);
        this.items = items;
    }

    private static String folderOf(String name) {
        int slash = name == null ? -1 : name.lastIndexOf('/');
        return slash < 0 ? "" : name.substring(0, slash);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** Index of the first item that is the same track (uri and source), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** Same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        return true;
    }

    /** The same playlist id with the same tracks in the same order. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /** Puts the tracks in random order; the current track stays current at its new index. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) currentIndex = items.indexOf(current);
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback should stop (a track
     * completed with repeat OFF at the end of the list, or an empty list). A completed track is
     * kept with ONE_TRACK; otherwise the index wraps to 0 after the last track.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) return -1;
        boolean completed = reason == AdvanceReason.COMPLETED;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return currentIndex;
        if (currentIndex + 1 >= items.size()) {
            if (completed && repeatMode == RepeatMode.OFF) return -1;
            return currentIndex = 0;
        }
        return ++currentIndex;
    }

    /** Moves to the previous track, wrapping from the first to the last, and returns its index. */
    public int previous() {
        if (items.isEmpty()) return -1;
        return currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    /** Throws IllegalStateException until a Builder has been given a context. */
    public static void checkState() {
        if (appContext == null) throw new IllegalStateException("Playlist.Builder has not been given a context");
    }

    /** True when any file entry names an .m3u or .pls list. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String file : context.getResources().getStringArray(filesRes)) {
            if (isList(file)) return true;
        }
        return false;
    }

    private static boolean isList(String file) {
        String name = file.toLowerCase(Locale.US);
        return name.endsWith(".m3u") || name.endsWith(".pls");
    }

    private static boolean isHttp(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    public static class Builder {
        public String name, ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String id, songDir, songInfoDir;
        private long loadTime = System.currentTimeMillis(), lastExpanded;
        private final List<AudioItem> items = new ArrayList<>();
        private boolean failed;

        public Builder(Context context) {
            appContext = context.getApplicationContext();
        }

        private Builder() {
        }

        /** Adds one track per entry of the arrays, as given (lists are not expanded). */
        public Builder setResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files), titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions), typeArray = res.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(at(titleArray, i), at(descriptionArray, i), fileArray[i], Source.valueOf(typeArray[i])));
            }
            return this;
        }

        /** The playlist (id = name unless an expander set it), or null when expanding failed. */
        public Playlist build() {
            if (failed) return null;
            Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.loadTime = loadTime;
            playlist.lastExpanded = lastExpanded;
            playlist.songDir = songDir;
            playlist.songInfoDir = songInfoDir;
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, or loads one. The state may be set to
     * CANCELLED from another thread; a load then stops.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Modification time of the file last loaded or saved. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Throws FileNotFoundException when the file does not exist and IOException when it is
         * not a readable playlist. Returns early, still CANCELLED, once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                lastModified = file.lastModified();
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled()) return;
                    text.append(buffer, 0, n);
                }
                playlist = fromJson(new JSONObject(text.toString()));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " is not a playlist", e);
            }
            if (state == LoaderState.RUNNING) state = LoaderState.DONE;
        }

        /** The loaded playlist; keeps the application context for the expander. */
        public Playlist getPlaylist(Context context) {
            appContext = context.getApplicationContext();
            return playlist;
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(toJson(playlist).toString(1).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            lastModified = file.lastModified();
            state = LoaderState.DONE;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("uri", item.uri)
                        .put("description", item.description).put("source", item.source.name()));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("ownerClassName", p.ownerClassName).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("currentIndex", p.currentIndex)
                    .put("loadTime", p.loadTime).put("lastExpanded", p.lastExpanded)
                    .put("songDir", p.songDir).put("songInfoDir", p.songInfoDir).put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray array = o.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject j = array.getJSONObject(i);
                AudioItem item = new AudioItem(str(j, "title"), str(j, "description"), str(j, "uri"),
                        Source.valueOf(j.getString("source")));
                item.artist = str(j, "artist");
                item.album = str(j, "album");
                item.year = str(j, "year");
                items.add(item);
            }
            Playlist p = new Playlist(str(o, "id"), str(o, "name"), items);
            p.folder = str(o, "folder");
            p.ownerClassName = str(o, "ownerClassName");
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.currentIndex = o.getInt("currentIndex");
            p.loadTime = o.getLong("loadTime");
            p.lastExpanded = o.getLong("lastExpanded");
            p.songDir = str(o, "songDir");
            p.songInfoDir = str(o, "songInfoDir");
            return p;
        }

        /** null for a missing or null value (put(key, null) leaves the key out). */
        private static String str(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Turns a playlist's entries into tracks: each .m3u or .pls entry, read from its http(s) URL
     * or from the assets at folder + "/" + file, is replaced by the tracks it lists.
     */
    public static class PlaylistExpander {
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        public long loadTime, lastExpanded;
        public String songDir, songInfoDir;
        private final String id, name, folder;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.folder = folderOf(name);
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Expands the entries (types are AudioItem.Source names). The builder's build() gives
         * null when a list could not be read or expanding was cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder();
            builder.id = id;
            builder.name = name;
            builder.loadTime = loadTime;
            builder.songDir = songDir;
            builder.songInfoDir = songInfoDir;
            if (!isCancelled()) state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    Source source = Source.valueOf(types[i]);
                    if (isList(files[i])) {
                        addList(builder.items, files[i], at(titles, i), at(descriptions, i), source);
                    } else {
                        builder.items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], source));
                    }
                }
                if (isRunning()) {
                    builder.lastExpanded = lastExpanded = System.currentTimeMillis();
                    state = PlaylistLoader.LoaderState.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            builder.failed = state != PlaylistLoader.LoaderState.DONE;
            return builder;
        }

        /**
         * Reads one list and adds its tracks. A relative track is resolved against the list's own
         * location; an http(s) track is WEB unless the entry is a LIVE_STREAM, any other keeps
         * the entry's source. A track without a title gets the entry's title.
         */
        private void addList(List<AudioItem> out, String file, String title, String description, Source source)
                throws IOException {
            boolean web = isHttp(file);
            InputStream stream;
            if (web) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw new IOException(file + ": HTTP " + code);
                stream = connection.getInputStream();
            } else {
                checkState();
                stream = appContext.getAssets().open(folder.isEmpty() ? file : folder + "/" + file);
            }
            boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
            List<String[]> tracks = new ArrayList<>();
            Map<Integer, String[]> numbered = new TreeMap<>();
            String extTitle = null;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                for (String line; !isCancelled() && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (pls) {
                        Matcher m = PLS_LINE.matcher(line);
                        if (!m.matches()) continue;
                        Integer n = Integer.valueOf(m.group(2));
                        String[] track = numbered.get(n);
                        if (track == null) numbered.put(n, track = new String[2]);
                        track["file".equalsIgnoreCase(m.group(1)) ? 0 : 1] = m.group(3).trim();
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        extTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        tracks.add(new String[] {line, extTitle});
                        extTitle = null;
                    }
                }
            }
            tracks.addAll(numbered.values());
            String base = file.substring(0, file.lastIndexOf('/') + 1);
            for (String[] track : tracks) {
                if (track[0] == null) continue;
                String uri = web ? new URL(new URL(file), track[0]).toString() : isHttp(track[0]) ? track[0] : base + track[0];
                Source trackSource = isHttp(uri) && !source.isLiveStream() ? Source.WEB : source;
                String trackTitle = track[1] == null || track[1].isEmpty() ? title : track[1];
                out.add(new AudioItem(trackTitle, description, uri, trackSource));
            }
        }
    }
}

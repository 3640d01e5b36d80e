package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. Items are made on first write; reads of
 * an unknown URI see CacheItem.empty(). A cache file holds the items as one JSON object.
 */
public class AudioCacheMap {
	static final String EXTRA = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.";
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean deleted);
	}

	public DeleteListener deleteListener;
	public CacheListener.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes over the other map's items. Where this map has the track downloaded and the other
	 * does not, the downloaded file is kept.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			if (mine != null && mine.isCached && !theirs.isCached) {
				theirs.isCached = true;
				theirs.fileName = mine.fileName;
			}
			items.put(entry.getKey(), theirs);
		}
	}

	public boolean hasItem(String uri) {
		return uri != null && items.containsKey(uri);
	}

	public CacheItem getItem(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	public void setStatus(String uri, CacheItem.CacheState status) {
		item(uri).state = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, status);
		}
	}

	public void setProgress(String uri, int percent) {
		item(uri).progress = percent;
	}

	public void setPosition(String uri, int position) {
		item(uri).position = position;
	}

	public boolean isDownloaded(String uri) {
		return getItem(uri).isCached;
	}

	public void setDownloaded(String uri, boolean downloaded) {
		item(uri).isCached = downloaded;
	}

	public String getPath(String uri) {
		return getItem(uri).fileName;
	}

	/**
	 * A downloaded file at another path is replaced: it is deleted, the deleteListener is told,
	 * and the item counts as not downloaded until the new file arrives.
	 */
	public void setPath(String uri, String path) {
		CacheItem item = item(uri);
		if (item.isCached && !item.fileName.equals(path)) {
			item.isCached = false;
			File old = new File(item.fileName);
			if (old.exists()) {
				boolean deleted = old.delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(uri, old.getPath(), deleted);
				}
			}
		}
		item.fileName = path;
	}

	/**
	 * A path in the cache directory named after the URI's last segment, numbered ("a-1.mp3")
	 * while that name is taken by a file or by another item.
	 */
	public String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = Integer.toHexString(uri.hashCode());
		}
		name = name.replaceAll("[^\\w.-]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int n = 1; file.exists() || isUsed(uri, file.getPath()); n++) {
			file = new File(getDirectory(), base + "-" + n + ext);
		}
		return file.getPath();
	}

	private boolean isUsed(String uri, String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(uri) && path.equals(entry.getValue().fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The cache directory on external storage, in its public Music folder.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	}

	static AudioCacheMap read(File file) throws IOException, JSONException {
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.isCached = entry.getBoolean("cached");
			item.fileName = entry.getString("file");
			item.position = entry.getInt("position");
		}
		return map;
	}

	void write(File file) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
					.put("cached", item.isCached).put("file", item.fileName).put("position", item.position));
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}

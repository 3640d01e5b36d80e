package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). Every report
 * carries the request's extras. An HTTP error or a reply whose type is listed in
 * UNACCEPTABLE_MIME_TYPES is an error; a failed or cancelled download leaves no file.
 * CANCEL stops the download of FROM_URI requested up to its TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.";
	private static final String CANCEL = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.action.CANCEL";
	/** The time of the latest cancel of each URI that is not handled yet. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is noted at once, so the running download sees it; it is queued as well, and once
	 * its turn comes every download it concerns has been handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(AudioCacheMap.EXTRA + "FROM_URI"),
					intent.getLongExtra(AudioCacheMap.EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(String uri, long time) {
		Long cancelTime = cancelTimes.get(uri);
		return cancelTime != null && cancelTime >= time;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra(AudioCacheMap.EXTRA + "FROM_URI");
		long time = intent.getLongExtra(AudioCacheMap.EXTRA + "TIMESTAMP", 0);
		if (CANCEL.equals(intent.getAction())) {
			cancelTimes.remove(uri, time);
			return;
		}
		File file = new File(intent.getStringExtra(AudioCacheMap.EXTRA + "TO_PATH"));
		if (isCancelled(uri, time)) {
			send(intent, "CANCELLED", null);
			return;
		}
		if (file.exists() && !intent.getBooleanExtra(AudioCacheMap.EXTRA + "OVERWRITE", false)) {
			send(intent, "DOWNLOADED", null);
			return;
		}
		send(intent, "DOWNLOADING", null);
		HttpURLConnection connection = null;
		String error = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(AudioCacheMap.EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheMap.EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (code >= 400) {
				error = "HTTP " + code + ": " + uri;
			} else if (unacceptable != null && unacceptable.contains(type)) {
				error = "Unacceptable type " + type + ": " + uri;
			} else {
				long total = Math.max(connection.getContentLengthLong(), 0);
				long done = 0;
				long reported = 0;
				byte[] buffer = new byte[8192];
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						done += n;
						cancelled = isCancelled(uri, time);
						// At most four progress reports a second
						if (System.currentTimeMillis() - reported >= 250) {
							reported = System.currentTimeMillis();
							Intent progress = new Intent().putExtra(AudioCacheMap.EXTRA + "PROGRESS_BYTES", done);
							send(intent, "PROGRESS", progress.putExtra(AudioCacheMap.EXTRA + "TOTAL_BYTES", total));
						}
					}
				}
			}
		} catch (Exception e) {
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (error != null || cancelled) {
			file.delete();
			send(intent, cancelled ? "CANCELLED" : "ERROR",
					new Intent().putExtra(AudioCacheMap.EXTRA + "ERROR_MESSAGE", error));
		} else {
			send(intent, "DOWNLOADED", null);
		}
	}

	private void send(Intent request, String result, Intent extras) {
		Intent intent = new Intent(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

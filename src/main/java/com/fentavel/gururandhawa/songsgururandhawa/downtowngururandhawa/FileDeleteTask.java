package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and tells the listener on the main thread whether every
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onFinished(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			success &= !file.exists() || file.delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onFinished(success);
	}
}

/*
 * Reads a packaged asset track's tag off the main thread and reports title-style fields to a
 * listener. doInBackground reads the tag within the asset's offset and length, and onPostExecute
 * passes the four fields on.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an asset track's ID3 tag, as TagReaderTask does for a file, and closes the descriptor.
 */
class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TagReaderTask.Listener listener;

    AssetTagReaderTask(TagReaderTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        try (FileInputStream in = asset.createInputStream()) {
            return TagReaderTask.readTag(in.getChannel(), asset.getStartOffset(), asset.getLength());
        } catch (IOException e) {
            // A failed read gives four null fields, so onPostExecute can still pass indexes 0 to 3
            // to the listener.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tag) {
        listener.onResult(tag[0], tag[1], tag[2], tag[3]);
    }
}

package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the title, album, artist and year of a local audio file (a path or a file:// uri) from
 * its ID3 tag: the text frames of an ID3v2.3/2.4 tag at the start, and the ID3v1 tag in the last
 * 128 bytes for what those lack. A missing value, or a file that can't be read, gives null. The
 * listener runs on the main thread.
 */
class TagReaderTask extends TrackInfoTask<String, String[]> {
    interface Listener {
        void onResult(String title, String album, String artist, String year);
    }

    /** ID3v2 frames in result order (title, album, artist, year); TDRC is the 2.4 year. */
    private static final String FRAMES = "TIT2TALBTPE1TYERTDRC";
    private static final String[] ENCODINGS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    private final Listener listener;

    TagReaderTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        String path = uris[0].startsWith("file:") ? Uri.parse(uris[0]).getPath() : uris[0];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            return readTag(file.getChannel(), 0, file.length());
        } catch (IOException e) {
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tag) {
        listener.onResult(tag[0], tag[1], tag[2], tag[3]);
    }

    /**
     * Title, album, artist and year of the audio data filling length bytes of channel from start.
     */
    static String[] readTag(FileChannel channel, long start, long length) throws IOException {
        String[] tag = new String[4];
        byte[] header = read(channel, start, Math.min(10, length));
        if (header.length == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3'
                && (header[3] == 3 || header[3] == 4)) {
            byte[] frames = read(channel, start + 10, Math.min(syncsafe(header, 6), length - 10));
            readFrames(frames, header[3], (header[5] & 0x40) != 0, tag);
        }
        byte[] v1 = read(channel, start + length - 128, length < 128 ? 0 : 128);
        if (v1.length == 128 && v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
            String[] fields = {text(v1, 3, 30, 0), text(v1, 63, 30, 0), text(v1, 33, 30, 0), text(v1, 93, 4, 0)};
            for (int i = 0; i < 4; i++) {
                if (tag[i] == null) tag[i] = fields[i];
            }
        }
        return tag;
    }

    private static void readFrames(byte[] data, int version, boolean extended, String[] tag) {
        int pos = !extended ? 0 : data.length < 4 ? -1 : version == 4 ? syncsafe(data, 0) : 4 + ByteBuffer.wrap(data).getInt();
        while (pos >= 0 && pos + 10 <= data.length && data[pos] != 0) {
            int field = FRAMES.indexOf(new String(data, pos, 4, Charset.forName("ISO-8859-1")));
            int size = version == 4 ? syncsafe(data, pos + 4) : ByteBuffer.wrap(data, pos + 4, 4).getInt();
            pos += 10;
            if (size < 0 || size > data.length - pos) return;
            if (field >= 0 && field % 4 == 0 && size > 1 && tag[Math.min(field / 4, 3)] == null) {
                String value = text(data, pos + 1, size - 1, data[pos]);
                tag[Math.min(field / 4, 3)] = field >= 12 && value != null && value.length() > 4 ? value.substring(0, 4) : value;
            }
            pos += size;
        }
    }

    /** The text up to the first NUL, trimmed; null when empty or in an unknown encoding. */
    private static String text(byte[] data, int offset, int length, int encoding) {
        if (encoding < 0 || encoding > 3) return null;
        String value = new String(data, offset, length, Charset.forName(ENCODINGS[encoding]));
        int nul = value.indexOf('\0');
        value = (nul < 0 ? value : value.substring(0, nul)).trim();
        return value.length() > 0 ? value : null;
    }

    private static int syncsafe(byte[] data, int offset) {
        return (data[offset] & 0x7f) << 21 | (data[offset + 1] & 0x7f) << 14 | (data[offset + 2] & 0x7f) << 7 | data[offset + 3] & 0x7f;
    }

    /** Up to count bytes from position; fewer when the channel ends first. */
    private static byte[] read(FileChannel channel, long position, long count) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate((int) Math.max(0, count));
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) {
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}

/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.widget.Toast;

final class Audio450703_TrackInfoError implements Runnable {
    final Audio450703 audio;

    Audio450703_TrackInfoError(Audio450703 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

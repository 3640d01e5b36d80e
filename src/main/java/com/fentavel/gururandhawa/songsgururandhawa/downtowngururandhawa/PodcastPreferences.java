package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.content.Context;
import android.preference.PreferenceManager;

/** Player settings kept in the default shared preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The PlayerType named by "player_type", STREAM when unset. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

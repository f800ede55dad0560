/*
 * Reads one value, the playback mode, from a private preferences file; the mode is stored as the
 * name of its enum constant, and the private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback choices for the audio pages, kept in the app's shared preferences.
 */
public final class PodcastPreferences {
    static final String PREFERENCES_NAME = "com.mivorio.dev704511.app851866.PodcastPreferences";
    static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /**
     * The stored mode, STREAM when none is stored or the stored name is no longer a mode.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // Matching names in a loop avoids PlaybackMode.valueOf, which would throw on a stored name
        // that is no longer a constant.
        for (PlaybackMode mode : PlaybackMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PlaybackMode.STREAM;
    }
}

/*
 * Playback modes for audio pages; STREAM is the only one.
 */
package com.mivorio.dev704511.app851866;

/**
 * How the audio pages play their tracks.
 */
public enum PlaybackMode {
    STREAM
}

package com.mivorio.dev704511.app851866;

/**
 * How the audio pages play their tracks: streamed from the network or from a download.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}

/*
 * Wraps a MediaPlayer that AudioService has already prepared and gates it on the liveStream flag.
 * For a live stream, seeking is dropped and position and duration read as -1. Other calls pass
 * straight through to the player, and release ends its use.
 */
package com.mivorio.dev704511.app851866;

import android.media.MediaPlayer;

/**
 * The player of the track AudioService has loaded: a prepared MediaPlayer together with what it
 * can do. A live stream has no fixed length, so it cannot seek.
 */
public class PlayerControl {

	public enum Capability {
		SEEK_TO
	}

	final MediaPlayer mediaPlayer;
	private final boolean liveStream;

	PlayerControl(MediaPlayer mediaPlayer, boolean liveStream) {
		this.mediaPlayer = mediaPlayer;
		this.liveStream = liveStream;
	}

	public boolean supports(Capability capability) {
		switch (capability) {
			case SEEK_TO:
				return !liveStream;
			default:
				return false;
		}
	}

	public void seekTo(int ms) {
		if (supports(Capability.SEEK_TO)) {
			mediaPlayer.seekTo(ms);
		}
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	/** Milliseconds; -1 for a live stream, whose position means nothing. */
	public int getCurrentPosition() {
		return liveStream ? -1 : mediaPlayer.getCurrentPosition();
	}

	/** Milliseconds; -1 when the length is unknown, as for a live stream. */
	public int getDuration() {
		int duration = liveStream ? -1 : mediaPlayer.getDuration();
		// MediaPlayer gives -1 or 0 when it has no length; both come back as -1.
		return duration > 0 ? duration : -1;
	}

	public void release() {
		mediaPlayer.release();
	}
}

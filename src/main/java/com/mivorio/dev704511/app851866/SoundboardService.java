/*
 * A started and bound service that maps soundboard action strings to playback calls on its
 * AudioService base class, such as play, pause, skip, stop, rewind and load URL. Binding returns a
 * binder wrapping this instance. The action getters return the same strings that onStartCommand
 * matches, so intents built from them route back here. Audio focus is requested and abandoned
 * through the shared focusListener, with focusState guarding against repeat calls and an API 26
 * branch that uses a cached request object.
 */
package com.mivorio.dev704511.app851866;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class SoundboardService extends AudioService {

    @Override
    public int onStartCommand(Intent intent, int aFlags, int aStartId) {
        // The intent may arrive null, and any action not listed here is ignored.
        if(intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev704511.app851866.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.mivorio.dev704511.app851866.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev704511.app851866.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev704511.app851866.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev704511.app851866.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev704511.app851866.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if("com.mivorio.dev704511.app851866.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if("com.mivorio.dev704511.app851866.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /*==========**==========*
     Media Functions
     *==========**==========*/
    @Override
    public final String getPlayAction() {
        // These strings must stay identical to those checked in onStartCommand, or media controls
        // built from them are ignored.
        return "com.mivorio.dev704511.app851866.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev704511.app851866.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev704511.app851866.soundboard.action.STOP";
    }
    @Override
    public final String getNextAction() {
        return "com.mivorio.dev704511.app851866.soundboard.action.SKIP";
    }
    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev704511.app851866.soundboard.action.REWIND";
    }

    @Override
    final void handlePlay(Intent intent) {
        // When a sound is already playing and the player can seek, it is moved to position 0
        // before the intent goes to the base class's handlePlay.
        if(playbackState == PlaybackState.Playing && player != null && player.supports(PlayerControl.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.handlePlay(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification text, which reads as the track name followed by
        // the localized "playing" string in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackStarted();
    }

    /**
     * These base-class hooks are left empty, so pause, stop, completion, progress, reset and
     * status events trigger nothing extra in this subclass.
     */
    @Override
    protected final void onPlaybackPaused() {

    }
    @Override
    protected final void onPlaybackStopped() {

    }
    @Override
    protected final void onPlaybackCompleted() {

    }
    @Override
    protected final void onProgressUpdate(String id, long progressMS) {

    }
    @Override
    protected final void onPlaybackReset() {

    }
    @Override
    protected final void onStatusChanged(String status) {

    }

    @Override
    final int getPrimaryMode() {
        // A partial wake lock keeps the CPU running while the screen may turn off.
        return PowerManager.PARTIAL_WAKE_LOCK;
    }
    @Override
    final int getSecondaryMode() {
        // This is the scan-only Wi-Fi lock mode constant handed to the base class.
        return WifiManager.WIFI_MODE_SCAN_ONLY;
    }

    /*==========**==========*
     Audio Focus
     *==========**==========*/
    protected AudioFocusRequest focusRequest = null;

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    final AudioFocusRequest createFocusRequest() {
        // The request is built once and cached, so abandonFocus receives the same instance that
        // was given to requestFocus.
        if(focusRequest == null) {
            // Delayed gain is accepted. Setting willPauseWhenDucked means the system does not duck
            // automatically and instead reports the loss to focusListener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(createAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // On API 26 and above, focus goes through the AudioFocusRequest object; older versions
        // request it by the music stream type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState becomes FOCUSED only when the request succeeds, and an existing FOCUSED
            // state skips a second request.
            if(focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(createFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            if(focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is released only if it is held, and the state flips to UNFOCUSED only when
            // abandoning succeeds.
            if(focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(createFocusRequest())) {
                focusState = FocusState.UNFOCUSED;
            }
        } else {
            if(focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.UNFOCUSED;
            }
        }
    }
}

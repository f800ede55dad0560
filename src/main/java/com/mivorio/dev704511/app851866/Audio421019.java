/*
 * Activity that lists one audio playlist built from resource arrays. It controls playback through
 * a bound AudioService and offline copies through a bound AudioCacheService. When the arrays hold
 * expandable tracks, Audio421019_PlaylistManager loads, expands and saves the list; its broadcasts
 * replace the playlist field and pass it to the adapter and, when suitable, to the service.
 * Otherwise onCreate builds the list directly. onStart binds both services and registers four
 * local receivers, and onStop undoes all of it, so service broadcasts drive the screen only while
 * the activity is started. Every playback or cache change runs a CacheSyncTask that checks each
 * row's cache record against the files and the player. Row context menus add a track-info dialog,
 * cache actions, and setting a track as a system sound through a two-step permission flow.
 */
package com.mivorio.dev704511.app851866;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * refreshAdapter passes this activity to the PlaylistAdapter constructor three times.
 * onTrackSelected and onCreateItemContextMenu are the two adapter callbacks, and onClick serves
 * the control-bar buttons registered in onCreate.
 */
public class Audio421019 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean useDefaults = true;

    // Check which parent this activity has
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // The parent check uses the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res1 = getResources();
        return res1.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio421019_activity_title);
    }

    /**
     * Background color from the last onToolbarSwatchReady call that did not pass -1. That call
     * also applies it to the control bar.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTitle, saved under "StatusText". The Stopped and
     * NOW_PLAYING_TEXT_CHANGED branches compare it with the no_track string to decide whether the
     * title is blanked. updatePlaybackUi also rewrites the title from the service while it equals
     * no_track.
     */
    private String statusText;
    /**
     * Null until the first connection, and set back to null only in onDestroy. Most code tests
     * this field for null rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it when the field is null, and onStop unregisters it and sets the field to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set when the cache service connects and never set back to null in this class. While it is
     * still null, the context menu and the sync code use intents or CacheItem.empty() instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate. All four receivers are registered through this LocalBroadcastManager,
     * so they only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The CacheSyncTask last started by startCacheSync, which cancels it before replacing it.
     * onStop cancels it and sets the field to null.
     */
    private CacheSyncTask infoTask;
    /**
     * Cached title view. playTrack and onStop set it to null, and updatePlaybackUi takes null as a
     * sign that the title should be rewritten from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again on every updatePlaybackUi call and in the Stopped branch of the receiver.
     * onStop sets it to null, and while it is null, progressUpdater and POSITION_CHANGED do
     * nothing.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    int trackInfoScrollY; // used to restore scroll position
    /**
     * Texts for the sections of dialog 2. fetchTrackInfo and the track-info callbacks write them,
     * and onSaveInstanceState and onCreate carry them across recreation. onPrepareDialog hides
     * each empty or null section, except the title, which falls back to the track_has_no_title
     * string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The context menu sets it before showDialog(3), and
     * onPrepareDialog reads it to pick a lookup. onSaveInstanceState stores it as
     * "GettingTrackInfo", and every path that ends a lookup clears it.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup: an OnlineInfoTask, AssetInfoTask or RemoteFileInfoTask. The
     * progress dialog's cancel listener and onDestroy cancel it. fetchTrackInfo and
     * stopTrackInfoLookup clear it when the lookup ends.
     */
    TrackInfoLoadTask pendingTask;
    /**
     * Holds a single URL: each recorded failure replaces the previous one, so only the latest
     * failing stream skips the online lookup. volatile makes a write from another thread visible
     * to isNewTrackUrl.
     */
    volatile String lastBadHtml;

    /**
     * Reconciles the cache records of the playlist rows with the files on disk and with the
     * player's state, off the main thread. doInBackground returns whether any record was written,
     * and only then does onPostExecute redraw the list. startCacheSync creates a new task for each
     * request, sets activity and executes it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute read it
         * without a null check.
         */
        Audio421019 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a record is written. It alone decides whether onPostExecute
            // redraws.
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to reconcile, so the result
            // stays false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Read once before the loop. Storage readiness decides whether cached files can
                // count as present. Download permission decides whether QUEUED entries are handed
                // to the downloader again.
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist;
                    int i;
                    AudioItem currentItem;
                    // When the service plays another playlist, samePlaylist is false, so the
                    // playback-state block further down never runs for any row of this list.
                    if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                        samePlaylist = true;
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        samePlaylist = false;
                        currentItem = AudioItem.empty();
                    }
                    // The row count is read once, so the pass covers the rows present when it
                    // started.
                    i = activity.playlist.getCount();
                    for (int j = 0; j < i; j++) {
                        // The cancel check runs once per row, so a cancelled sync stops after the
                        // current item instead of walking the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(j);
                        // Null rows are skipped entirely, including the playback block below.
                        if (item != null) {
                            String uri = item.uri;
                            // isCurrent together with samePlaylist picks the one row that mirrors
                            // the service. Every other PLAYING or STREAMING row is set to STOPPED
                            // below.
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Rows without a cache record skip the disk and queue checks. The
                            // playback block below sits outside this test, so it still runs for
                            // the current row.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem localCacheItem = activity.audioCacheService.getItem(uri);
                                if (localCacheItem.cached) {
                                    // A file that cannot be reached, because storage is not ready
                                    // or the file is gone, loses its cached flag. The row then no
                                    // longer offers offline playback.
                                    if ((!storageReady) || (!isCached(activity, localCacheItem.cachedFile))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((storageReady) && (isCached(activity, localCacheItem.cachedFile))) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState localCacheState = localCacheItem.state;
                                // Queued entries are requeued only when downloading is currently
                                // allowed. Live streams and items that cannot be downloaded are
                                // never queued.
                                if ((downloadAllowed) && (localCacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(item.uri);
                                    }
                                } else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING))
                                        && ((!samePlaylist) || (!isCurrent))) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the service's current item gets its state from the service. If
                            // the service is neither playing nor paused (stopped or preparing),
                            // continue leaves the row's state unchanged.
                            if ((samePlaylist) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                // Every state written from the service counts as a change, so each
                                // sync while this list is playing or paused ends in a redraw.
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the on-disk checks run. Playback markers are
                    // left alone because there is no service to compare them with.
                    int i = activity.playlist.getCount();
                    for (int j = 0; j < i; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem localCacheItem = activity.audioCacheService.getItem(uri);
                                if (localCacheItem.cached) {
                                    if ((!storageReady) || (!isCached(activity, localCacheItem.cachedFile))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((storageReady) && (isCached(activity, localCacheItem.cachedFile))) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localAudioCacheService = activity.audioCacheService;
            }
            // The flag is boxed because the task uses raw AsyncTask types, and onPostExecute casts
            // it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean localBoolean = (Boolean) o;
            // Runs on the main thread. A cancelled task, or one that changed nothing, does not
            // touch the adapter.
            if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns false for a null or empty file name or when the cache service is gone. Otherwise
         * it checks that the file exists at the service's cache path.
         */
        private boolean isCached(Audio421019 audio, String fileName) {
            return (audio.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audio.audioCacheService.getCachedPath(fileName)).exists());
        }
    }


    /**
     * Receives the player's local broadcasts for the five actions registered in onStart. The state
     * comes from the STATE extra rather than from a query to the service, and each handled action
     * updates only the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext,
                              Intent paramIntent) {
            String received = paramIntent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            // Otherwise updates for another list would overwrite this screen.
            if (!isPlayingPlaylist()) {
                return;
            } else if ("com.mivorio.dev704511.app851866.broadcast.STATE_CHANGED".equals(received)) {
                // The STATE extra must hold the name of a PlaybackState constant; valueOf accepts
                // nothing else.
                AudioService.PlaybackState localPlaybackState = AudioService.PlaybackState.valueOf(paramIntent.getStringExtra("com.mivorio.dev704511.app851866.extra.STATE"));
                paramIntent.getIntExtra("com.mivorio.dev704511.app851866.extra.PLAYER_TYPE", 0);
                switch (localPlaybackState) {
                    // Playing shows the pause button and ends any paused blinking.
                    // updatePlaybackUi also posts progressUpdater again, which restarts the
                    // position updates every second.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here before it
                        // is reset to 0.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // The elapsed time goes back to the start, and the total time is left as
                        // it was.
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // The title is blanked after a stop, unless it already shows the no-track
                        // text, which then stays visible.
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTitle("");
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button, because setPlayPauseVisible is given
                        // false.
                        setPlayPauseVisible(false);
                        // The blinker toggles the elapsed-time view on each tick, so a paused
                        // position flashes. The Playing, Stopped and Preparing states end it
                        // through stopBlinking.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text at once and resets only the
                    // progress. The seek bar's maximum is left for updatePlaybackUi, which the
                    // Playing state calls.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change, so the row indicators follow the playback
                // state.
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
                // The cache records of the rows follow the playback state too.
                startCacheSync();
            } else if ("com.mivorio.dev704511.app851866.broadcast.POSITION_CHANGED".equals(received)) {
                // Position updates that arrive while the seek bar is not looked up (after onStop
                // and before the next updatePlaybackUi) are dropped.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra gives 0. The same value serves as the seek bar
                    // progress and, through TimeFormatter.format, as the elapsed-time text.
                    int position = paramIntent.getIntExtra("com.mivorio.dev704511.app851866.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704511.app851866.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(received)) {
                String nowPlayingText = paramIntent.getStringExtra("com.mivorio.dev704511.app851866.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text falls back to the no-track string. A non-empty text is
                // replaced by a blank title when the service is stopped and the title is not the
                // no-track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
                    String noTrack = getString(R.string.no_track);
                    if (!statusText.equals(noTrack)) {
                        nowPlayingText = "";
                    }
                }
                // setTitle also stores the text in statusText, which the next Stopped or
                // NOW_PLAYING_TEXT_CHANGED broadcast compares with no_track.
                setTitle(nowPlayingText);
            } else {
                // TRACK_CHANGED is received but changes nothing. Only ERROR shows its message, and
                // then only if the extra is present. It is written into the title.
                if (!"com.mivorio.dev704511.app851866.broadcast.TRACK_CHANGED".equals(received)
                        && "com.mivorio.dev704511.app851866.broadcast.ERROR".equals(received)) {
                    received = paramIntent.getStringExtra("com.mivorio.dev704511.app851866.extra.ERROR_MESSAGE");
                    if (received != null) {
                        setTitle(received);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the five AudioCacheService broadcasts. The intent's action and
     * extras are not read, so every broadcast is handled the same way.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any news from the cache may change a row: the rows are redrawn, and the records
            // are checked against the files and the playback again.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext,
                              Intent paramIntent) {
            String str = paramIntent.getAction();
            if (!"com.mivorio.dev704511.app851866.SetRingtoneService.RINGTONE_SET".equals(str)) {
                "com.mivorio.dev704511.app851866.SetRingtoneService.ERROR".equals(str);
            }
        }
    }

    /**
     * Handles the PlaylistManager results. LOADED and EXPANDED both take the manager's current
     * playlist, apply the stored modes and pass it to the adapter and, when suitable, to the
     * service. NOT_LOADED starts an expansion, ERROR only stops the spinner after a failed
     * expansion, and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if ("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced below, so it compares against
                // the list the activity showed until now. It is true when the service has no
                // playlist or already plays that list, and false when no service is bound.
                boolean playingThis = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                // Repeat and shuffle modes come from the shared preferences, not from the loaded
                // file, so the user's last choice overrides whatever modes the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list is read from the manager's static getter, not from the broadcast
                // intent.
                Playlist localPlaylist = Audio421019_PlaylistManager.getCurrentPlaylist();
                // A null list leaves the current playlist, the adapter and the indicators
                // unchanged.
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before refreshAdapter, so the current index carried over
                    // from the service is already set when the adapter and its auto-play check see
                    // the new list.
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list with the reapplied modes goes back to the manager through
                    // savePlaylist, which sets the manager's static playlist before it starts the
                    // save.
                    savePlaylist();
                    // Only a service that already played the old list, or had none, is switched to
                    // the reloaded one. A service playing another activity's list is left alone.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        // Every place in this class that gives the service a playlist also sets
                        // resumePosition to 0.
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi never starts the blinker, so a service paused on this list
                    // gets its flashing back here.
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null))
                        blinker.start();
                }
            } else if ("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as for PLAYLIST_LOADED: this must run before the playlist field is
                // replaced. No save follows here, because expandPlaylist already asks the manager
                // to save after expanding.
                boolean playingThis = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio421019_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist, so the
                // refresh action does not keep spinning.
                stopRefreshSpin();
            } else if ("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = paramIntent.getStringExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be a PlaylistStatus name. Only a failed expansion
                        // has a visible effect here: the refresh spinner stops.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                stopRefreshSpin();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 until onCreate resolves it through ThemeColors.
     */
    int defaultColor = -1;
    /**
     * The list shown by the recycler. onCreate, the PlaylistManager receiver and
     * onServiceConnected replace it. Each replacement also has to reach the adapter, through
     * refreshAdapter or PlaylistAdapter.setPlaylist.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheHelper;
    /**
     * -1 in both pending fields means no sound request is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode sourceType = PlaybackMode.STREAM;
    private Toast feedbackToast = null;
    /**
     * Start value used until applyColors resolves a color, and kept when no toolbar theme is
     * found.
     */
    private int normalTint = -536870913;
    private int accentTint = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindPending is
     * set when bindService is called and cleared only in onStop, not on connection. onStart
     * therefore does not bind again while either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags choose the sound and share entries of the row context menu and gate the matching
     * actions in onContextItemSelected. Nothing in this class changes them: ringtone, notification
     * and alarm stay on, and share stays off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private int displayRotation = -1;
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing. After a pause
        // or stop the chain ends, until updatePlaybackUi posts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 rather than formatted.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else {
                        // A progress bar clamps setProgress(-1) to its minimum, so the thumb sits
                        // at the start.
                        seekBar.setProgress(i);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // It is posted on the seek bar, so each run happens on the main thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * True when the resource arrays contain tracks that can be expanded. It decides whether
     * onCreate asks the manager for the list, whether onRestart reloads it and whether onStop
     * saves it. It is kept in the bundle.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Kept in the bundle, so a spin requested before a rotation resumes when onCreateOptionsMenu
     * builds the new menu.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set when the list is expandable and
     * carried through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is to be shown until it is dismissed. onPrepareDialog fills
     * the view only while it is set, and it is saved so the content can be shown again after
     * recreation.
     */
    boolean showingTrackInfo;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            // Both service connections expect a ServiceBinder whose serviceRef points to the
            // service itself.
            ServiceBinder serviceBinder = (ServiceBinder) paramIBinder;
            audioService = ((AudioService) serviceBinder.serviceRef.get());
            serviceBound = true;
            // updatePlaybackUi runs before the service and activity lists are reconciled below, so
            // it compares the service with the list the activity held before binding.
            updatePlaybackUi();
            // A service that was already paused on this list when the activity binds gets the
            // paused flashing right away.
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                blinker.start();
            }
            if (playlist != null) {
                if (audioService != null) /** Get the playlist from the audio service **/ {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has no list yet, so it gets this activity's list with no resume
                    // position.
                    if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                        /** Missing, so send the default playlist to the audio service **/
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                    } else {
                        // For the same playlist, the activity switches to the service's instance.
                        // From then on, index and shuffle changes are seen by both sides through
                        // one object.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            /** Same playlist, so make the service's copy active **/
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                /** Tell the adapter that the playlist may have changed **/
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    /** Play autoplay track if specified **/
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoStart = false;
                    } else if (pendingAutoStart) /** Play default track **/ {
                        playTrack(0);
                        pendingAutoStart = false;
                    }
                }
            }
            // The indicators read the shared preferences, so after binding they show the stored
            // modes, not the modes of the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName paramComponentName) {
            // Only the flag is cleared. The audioService reference stays, so calls made before the
            // next bind still go to the old instance.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            ServiceBinder localServiceBinder = (ServiceBinder) paramIBinder;
            audioCacheService = ((AudioCacheService) localServiceBinder.serviceRef.get());
            // cacheBound was already set from bindService in onStart. Setting it here restores it
            // after a disconnect and reconnect.
            cacheBound = true;
            // The index file names must match what other activities use. "audio_cache.dat" is the
            // global index, and the per-activity file is named after this activity.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Audio421019_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName paramComponentName) {
            cacheBound = false;
            // cacheHelper is cleared together with the binding.
            cacheHelper = null;
        }
    };
    /**
     * True from a successful bindService until onStop or a disconnect. onStart binds only while it
     * is false.
     */
    private boolean cacheBound;
    /**
     * BlinkTimer that drives the elapsed-time flashing. It starts for the Paused state and
     * whenever a paused service is found, and it stops through stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkState alternates, so each tick flips the view between visible and invisible.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * -1 means no track was requested through the AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Buttons are told apart by view id. With no bound service, play, pause and stop do
            // nothing.
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands this activity's playlist to the service first, so pressing
                // play takes the service over from any other list. Playback starts at the list's
                // current index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int selection = 0;
                    if (playlist != null) {
                        // getCurrentIndex may return -1, which is sent unchanged as TRACK_INDEX.
                        selection = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev704511.app851866.extra.TRACK_INDEX", selection);
                    playIntent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Transport commands reach the service as started-service intents that carry
                    // its own action strings and class. Only the playlist, the modes and the seek
                    // position are set through direct calls.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist() guarantees audioService is not null. Only then does the
                // service skip tracks. Otherwise only the local cursor moves and the list is
                // redrawn.
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between exactly two modes. Any mode other than SEQUENTIAL counts
                // as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves one step through the repeat cycle: OFF to ONE_TRACK, ONE_TRACK
                // to ALL_TRACKS, and ALL_TRACKS back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the views, restores saved state and obtains the playlist, either from the manager
        // or from resources. Binding to the services is left to onStart.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio421019_activity_title);

        // The control bar comes from a ViewStub filled with R.layout.music_controls. The button
        // lookups below run after the inflation, so they find its views.
        ViewStub controlBarView = (ViewStub) findViewById(R.id.music_controls);
        if (controlBarView != null) {
            controlBarView.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID makes the inflated control bar keep the id from
            // its own layout instead of taking the stub's id.
            controlBarView.setInflatedId(View.NO_ID);
            if (controlBarView.inflate() == null) {
                controlBarView.setVisibility(View.GONE);
            }
        }
        // The buttons are kept in fields that setPlayPauseVisible reuses. It looks them up again
        // only while a field is null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // isPlaylistExpanded has two uses: first as the marker that a lookup was pending in the
        // restored state, and later as the result of hasExpandableTracks.
        boolean isPlaylistExpanded = false;
        boolean showPlaylist = false;
        // The layout must contain R.id.recycler, because it is used below without a null check.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // setHasFixedSize tells the recycler that adapter changes do not change its own size, so
        // updates need no full layout of the recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks defaultColor as not yet resolved, so it is resolved at most once per instance.
        if (defaultColor == -1)
            defaultColor = ThemeColors.resolve(this);
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means a track-info lookup was open. showPlaylist then forces a
            // fresh playlist load below.
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isPlaylistExpanded = true;
            }
            showPlaylist = isPlaylistExpanded;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A restored status is written into the title right away, before any service is bound.
            if (statusText != null) {
                setTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // getIntent returns the same launch intent after recreation, so AutoPlayTrack is read
            // again then. -1 means no track, which keeps both auto-play paths idle.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        /** Check if the playlist is expandable **/
        pendingAutoStart = false;
        // The manager is asked for a playlist only when it is not already working on one.
        // Otherwise its next broadcast delivers the result.
        if (!Audio421019_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio421019_track_types, R.array.Audio421019_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The accepted cache age is 86,400,000 ms (24 hours). It drops to 0 when track
                // info or a pending lookup is being restored.
                long maxAgeMillis = 86400000L;
                if ((showingTrackInfo) || (showPlaylist)) {
                    maxAgeMillis = 0L;
                }
                /** Request the playlist from the manager **/
                loadPlaylist(maxAgeMillis);
            } else {
                /** Create default playlist from resources **/
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio421019/playlist_851866_704511_421019";
                Playlist.PlaylistBuilder localBuilder2 = builder.fromResources(this, R.array.Audio421019_track_files, R.array.Audio421019_track_titles, R.array.Audio421019_track_descriptions, R.array.Audio421019_track_types);
                localBuilder2.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                localBuilder2.shuffleMode = getShuffleMode();
                localBuilder2.repeatMode = getRepeatMode();
                localBuilder2.ownerClass = getClass().getName();
                // The list is built synchronously, so it exists before onStart binds the service
                // and onServiceConnected can pass it on.
                playlist = localBuilder2.build();
                /** Set the adapter from the default playlist **/
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandability flags are recomputed. After a restore, the values
            // from the bundle are kept.
            if (bundle == null) {
                isPlaylistExpanded = Playlist.hasExpandableTracks(this, R.array.Audio421019_track_types, R.array.Audio421019_track_files);
                playlistExpandable = isPlaylistExpanded;
                needRefreshAction = isPlaylistExpanded;
            }
            if (Audio421019_PlaylistManager.isExpanding(this)) {
                // The spinner request is recorded even before the menu exists, and
                // onCreateOptionsMenu starts it later.
                startRefreshSpin();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyColors(-1);
    }

    /**
     * An argument of -1 means "take the foreground color of the toolbar theme". Any other value is
     * used as the normal tint directly.
     */
    private void applyColors(int tint) {
        if (tint == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // A themeId of 0 means the attribute did not resolve, and normalTint keeps its
            // previous value.
            if (themeId != 0) {
                normalTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            normalTint = tint;
        }
        // The accent starts equal to the normal tint and is dimmed only when a toolbar theme
        // resolves. The shuffle and repeat indicators use it to look inactive.
        this.accentTint = this.normalTint;
        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0)
            accentTint = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemeColor(this, themeId), this.normalTint);
        // Each control-bar view is tinted only if the layout contains it. The play, pause, prev
        // and next buttons and the title and time texts take normalTint.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView) findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView localTextView = (TextView) findViewById(R.id.track_title);
        if (localTextView != null) {
            localTextView.setTextColor(this.normalTint);
        }
        localTextView = (TextView) findViewById(R.id.time_current);
        if (localTextView != null) {
            localTextView.setTextColor(this.normalTint);
        }
        playView = (ImageView) findViewById(R.id.prev);
        if (playView != null) {
            playView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView) findViewById(R.id.next);
        if (playView != null) {
            playView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playView != null) {
            playView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView) findViewById(R.id.indicator_repeat);
        if (playView != null)
            playView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        localTextView = (TextView) findViewById(R.id.time_total);
        if (localTextView != null)
            localTextView.setTextColor(this.normalTint);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color is available, so only the foreground tints are updated.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null)
                controlBar.setBackgroundColor(toolbarColor);
        }
        applyColors(foregroundColor);
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" with "_event" appended.
     */
    private static String getEventName() {
        String str = "Audio";
        return str.toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlaybackMode(this);
        // The two flags prevent a second bind while one is connected or still pending.
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent musicIntent = new Intent("com.mivorio.dev704511.app851866.audio.action.START", null, this, AudioService.class);
            musicIntent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if needed. The binder arrives later,
            // asynchronously, in audioServiceConnection.
            bindService(musicIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; cacheBound stays set until onStop unbinds.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704511.app851866.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService returns false when the service cannot be bound. cacheBound then stays
            // false, so the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null. onStop unregisters them and
        // nulls the fields, which keeps registration and unregistration paired across restarts.
        if (audioServiceReceiver == null) {
            // The actions listed here must match the branches of AudioServiceReceiver. A broadcast
            // whose action is missing from the filter never reaches it.
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev704511.app851866.broadcast.STATE_CHANGED");
            filter3.addAction("com.mivorio.dev704511.app851866.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter3.addAction("com.mivorio.dev704511.app851866.broadcast.POSITION_CHANGED");
            filter3.addAction("com.mivorio.dev704511.app851866.broadcast.TRACK_CHANGED");
            filter3.addAction("com.mivorio.dev704511.app851866.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter3);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev704511.app851866.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev704511.app851866.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter2);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter1.addAction(AudioCacheService.BROADCAST_LOADED);
            filter1.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter1.addAction(AudioCacheService.BROADCAST_DELETED);
            filter1.addAction(AudioCacheService.BROADCAST_ERROR);
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter1);
        }
        if (playlistManagerReceiver == null) {
            // These actions must likewise match the branches of PlaylistManagerReceiver.
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter2);
            }
        }
        // Until the service connects this shows the no-track state. onServiceConnected calls it
        // again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Static playlists need nothing here. An expanded list is expanded again, and a saved one
        // is reloaded with the 24-hour limit.
        if (playlistExpandable) {
            /** Re-expand or reload the playlist depending on the PlaylistManager status **/
            AdManager.reset();
            // The status tells which step the manager last finished. Any status other than
            // EXPANDED or SAVED does nothing here.
            PlaylistStatus status = Audio421019_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // savePreferences runs on every pause, so the scroll position and player state are written
        // before the activity can be stopped.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        /** Request playlist saved if not already saved by PlaylistManager.**/
        if ((playlistExpandable) && (!Audio421019_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if ((serviceBound) || (bindPending)) {
            // After unbindService the connection gets no further callbacks, including one for a
            // bind that was still pending.
            unbindService(audioServiceConnection);
            serviceBound = false;
            // bindPending is cleared too, so the next onStart binds again.
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped, so they are looked up again after the
        // activity comes back.
        trackTitleView = null;
        seekBar = null;
        // stopRefreshSpin also clears startProgressWhenReady, so a spin request does not outlive
        // onStop. The next expandPlaylist starts it again.
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled so its listener does not post a dialog update to a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The service reference is dropped only here. The unbind already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration-change instance is being retained. onPause clears it again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Keys must match those read in onCreate, including the spelling "LastBad7Html".
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            // Only a non-null item is stored. When the key is absent, onCreate reads null back and
            // treats that as no lookup in progress.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open, because its view
        // exists only then.
        if (showingTrackInfo && (trackInfoView != null)) {
            View localView = trackInfoView.findViewById(R.id.scrollview);
            if (localView != null) {
                trackInfoScrollY = localView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // All saved state is read in onCreate from the same bundle, so nothing more is done here.
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Seeds the manager with an empty playlist that holds only the name, modes and owner, then
     * asks it to expand that list from the resource arrays.
     */
    private void expandPlaylist() {
        // The expand intent uses the application context, while loadPlaylist and savePlaylist use
        // this activity.
        Intent expandIntent = new Intent("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio421019_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The playlist name and the file name "Audio421019_playlist.json" must stay the same in
        // onCreate, loadPlaylist, savePlaylist and the download intent, so that every path refers
        // to the same stored list.
        builder.name = "Audio421019/playlist_851866_704511_421019";
        builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The seed is handed over through the static setter. The intent itself carries only
        // resource ids, the file name and the save flag.
        Audio421019_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio421019_track_files);
        expandIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio421019_track_titles);
        expandIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio421019_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio421019_track_types);
        expandIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME", "Audio421019_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        expandIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        /** Request playlist expansion from PlaylistManager. **/
        startService(expandIntent);
        // The spinner is stopped by the EXPANDED broadcast, by an ERROR broadcast with
        // ERROR_EXPANDING, or by onStop.
        startRefreshSpin();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it. Then it restores
     * the scroll position and starts a pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        /** Create the adapter from the playlist if there is none yet **/
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and reused afterwards. This activity is passed to its
            // constructor three times, together with this activity's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio421019));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                /** Otherwise hand the playlist to the existing adapter **/
                adapter.setPlaylist(playlist);
            }
        }

        // These are activity-private preferences, separate from the shared file used for the
        // modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePreferences into the same activity-private
            // preferences. It defaults to the first row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a service. Otherwise the request waits for
        // onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                // Auto-play needs a bound service. It interrupts nothing: it starts only if the
                // service is stopped, or is paused on a different list.
                if (autoPlayTrack >= 0) {
                    boolean changeTracks = !playlist.isSamePlaylist(audioService.getPlaylist());
                    // For example, a service paused on another activity's list is taken over,
                    // while one paused on this list is left alone so it can resume.
                    if (audioService.isStopped() || (audioService.isPaused() && changeTracks)) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is consumed even when the service was busy, so it is
                    // never retried later.
                    autoPlayTrack = -1;
                } else if (pendingAutoStart) {
                    boolean changeTracks = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && changeTracks)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so the reset of pendingAutoStart below is skipped.
                    return;
                }
                // Reached after either auto-play branch, whether or not a track was started.
                pendingAutoStart = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row that no longer exists, are ignored.
        if (position < 0) {
            return;
        } else {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The track is looked up through the adapter, so an index the adapter cannot resolve plays
     * nothing. Without a service, only the playlist's current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setRestorePosition(false);
                // Only TRACK_INDEX is added here, while the play button also adds PLAYER_TYPE 0.
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704511.app851866.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the title view lets updatePlaybackUi fetch it again and rewrite the
                // title with the new track's text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    // If the service is not bound, the play intent itself is used to bind, and
                    // onServiceConnected then refreshes the screen.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this shared file. Per-activity values such as listIndex go
     * to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704511.app851866.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Both the service and the local list get the mode, because after binding they may or may not
     * be the same Playlist instance. The indicator and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously, so getRepeatMode reads the new value right away.
                editor.commit();
            }
        }

        // The menu paths pass null, so only the on-screen toggle buttons show a toast.
        if ((feedback != null) && (feedback.length() > 0))
            showToast(feedback);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        // Turning shuffle on reshuffles the local list each time. Turning it off only changes the
        // mode field; nothing here calls a method that restores the original order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist priorityPlaylist = null;
        if (audioService != null) {
            priorityPlaylist = audioService.getPlaylist();
        }
        if (priorityPlaylist != null) {
            priorityPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from ours. When both
                // refer to the list shuffled above, it is not shuffled a second time.
                boolean shuffle = playlist != null ? !priorityPlaylist.hasSameOrder(playlist) : true;
                if (shuffle) {
                    priorityPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0))
            showToast(feedback);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name is parsed with valueOf, so the fallback chain below only runs when
            // no preferences object is available.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // mode is null here only when no preferences object was returned. A stored name that
        // matches no enum constant makes valueOf throw above instead.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored under "PLAYLIST_MODE", with SEQUENTIAL as the default when nothing has been
            // saved.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // For example, with rows 4 to 10 on screen and row 4 partly hidden, 5 is stored as
            // listIndex, and refreshAdapter later scrolls to row 5.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list. It is stored as 0,
            // which is the first row.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // The player state and current track are stored next to the scroll
                        // position on every pause.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. If a spin was requested before
        // the menu existed, it starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            // With no refresh item, startRefreshSpin only records the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retVal = super.onCreateOptionsMenu(inflater, menu, false);
        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Only the entry of the current mode is checked, so any shuffle mode other than
                // SEQUENTIAL checks "on".
                int selectedMode = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(selectedMode);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedMode;
                switch (mode) {
                    case ONE_TRACK:
                        selectedMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedMode = R.id.repeat_mode_all;
                        break;
                    // Any repeat mode without its own entry shows as off.
                    default:
                        selectedMode = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(selectedMode);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track toast and does not scroll.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                /** Request playlist expansion from PlaylistManager. **/
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist, the item stays unhandled and goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // The share text comes from the service's track when there is one. It reads
                // "listening to <title>", followed by the URL for URL items. Without such a track,
                // the local current item is used.
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item.uri;
                    }
                } else {
                    // An index of -1 means the local list has no current track. The share text
                    // then stays empty until the fallback below.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // An empty share text, for example when the service's track has no usable title
                // and is not a URL, becomes listening_to with the name ThemeColors.getName gives
                // for defaultColor.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // handled stays false for both shuffle items, so the superclass also receives them
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(menuItem);
        return handled;
    }

    /**
     * Runs a new CacheSyncTask in place of one still running.
     */
    private void startCacheSync() {
        if (infoTask != null) {
            // cancel(true) stops the old pass at its next isCancelled check and keeps its
            // onPostExecute from running.
            infoTask.cancel(true);
        }
        infoTask = new CacheSyncTask();
        infoTask.activity = this;
        infoTask.execute();
    }

    /**
     * When true, both audioService and playlist are guaranteed not to be null. Several callers
     * rely on this before dereferencing the service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries are offered only for downloadable tracks.
                if (track.isDownloadable()) {
                    addCacheMenuItems(menu, position, track);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices that report telephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The groups onContextItemSelected handles for a downloadable track, as its cache record and
     * the player allow: a cached copy can be played or deleted, a queued or running download
     * cancelled, and any other track downloaded (then played) or streamed. The service's current
     * track of this playlist can be paused or stopped, and rewound like a track with a saved
     * position.
     */
    private void addCacheMenuItems(ContextMenu menu, int position, AudioItem track) {
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(track.uri) : CacheItem.empty();
        // current means this row is the service's track and the service is not stopped. playing
        // also needs isPlaying, so a paused current row gets stop and rewind but not pause.
        boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
        boolean playing = current && audioService.isPlaying();
        // For example, a cached row that the service is playing gets pause, stop, rewind and
        // delete, but not play.
        if (cacheItem.cached) {
            if (!playing)
                menu.add(14, position, 0, R.string.cache_menu_play);
        } else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(13, position, 0, R.string.cache_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.cache_menu_download_and_play);
            menu.add(12, position, 0, R.string.cache_menu_download);
            if (!playing)
                menu.add(15, position, 0, R.string.cache_menu_stream);
        }
        if (playing)
            menu.add(16, position, 0, R.string.cache_menu_pause);
        if (current)
            menu.add(17, position, 0, R.string.cache_menu_stop);
        // Rewind also appears for any row whose saved progress is above 0, even when it is not the
        // current track.
        if (current || (cacheItem.progress > 0))
            menu.add(18, position, 0, R.string.cache_menu_rewind);
        if (cacheItem.cached)
            menu.add(19, position, 0, R.string.cache_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position. -1 means the item is not a track action and goes
        // to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            int sending = menuItem.getGroupId();
            // Group 6 opens the progress dialog for the chosen track, and onPrepareDialog then
            // starts the lookup for pendingItem.
            if (sending == 6) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.trackType.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
            } else if (sending == 1) {
                if (ringtoneEnabled) {
                    // Sound actions first need permission to write system settings. Without it, a
                    // dialog leads to the system screen, and the request continues in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestWritePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
            } else if (sending == 2) {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
            } else if (sending == 3) {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
            } else if (sending == 4) {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) startActivity(sendIntent);
                }
            } else if (sending == 11) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // Two separate request codes are used so the playback and playlist-load
                        // PendingIntents do not replace each other or earlier ones.
                        int notificationID = NotificationIdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String title = item.title;
                        // The play intent carries the row, the playlist id, the manager's action
                        // prefix, the title when it is not empty, and a PendingIntent that loads
                        // the saved playlist file.
                        Intent intent = new Intent(
                                "com.mivorio.dev704511.app851866.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev704511.app851866.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYER_TYPE", 0);
                        if (null != itemPlaylist) {
                            intent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio421019_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev704511.app851866.extra.TITLE",
                                    title);
                        }
                        Intent playlistLoadIntent = Audio421019_PlaylistManager.createLoadIntent(this,
                                "Audio421019_playlist.json");

                        intent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(),
                                        playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent pending = PendingIntent.getService(this, notificationID, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pending != null) {
                            // With a bound cache service the download is started directly.
                            // Otherwise a DOWNLOAD intent asks the service to start and to play
                            // the file afterwards through the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pending);
                            } else {
                                final Intent intentCache = new Intent("com.mivorio.dev704511.app851866.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("com.mivorio.dev704511.app851866.extra.FROM_URI",
                                    item.uri);
                                intentCache.putExtra("com.mivorio.dev704511.app851866.extra.AUTOPLAY",
                                    true);
                                intentCache.putExtra("com.mivorio.dev704511.app851866.extra.AUTOPLAY_INTENT",
                                    pending);
                                startService(intentCache);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (sending == 12) {
                // Download only: the same downloadable and live-stream checks as group 11, but
                // with no play intent, and AUTOPLAY is false on the intent path.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadUrl(item.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev704511.app851866.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704511.app851866.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra(
                                    "com.mivorio.dev704511.app851866.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            } else if (sending == 13) {
                // Cancelling needs a bound cache service. Without one, this choice does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            } else if (sending == 19) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            // Without a bound cache service, deletion is requested through the
                            // service's DELETE action.
                            Intent intent = new Intent("com.mivorio.dev704511.app851866.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704511.app851866.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                    }
                }
            } else if (sending == 14) {
                // Play cached and stream share the same playTrack call, so nothing here chooses
                // the source.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (sending == 15) {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (sending == 16) {
                if ((audioService != null) && (playlist != null)) {
                    // Pause, stop and rewind act on the service only when the chosen row is the
                    // current track of the list the service plays.
                    boolean playingThis = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                    if (playingThis) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (sending == 17) {
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThis = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                    if (playingThis) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (sending == 18) {
                // For the current row, the player seeks to 0 and the saved progress is cleared.
                // For any other row, only the saved progress is cleared. The list is redrawn when
                // either happened.
                boolean update = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThis = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                    if (playingThis) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setItemProgress(uri, 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setItemProgress(uri, 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                return super.onContextItemSelected(menuItem);
            }
            // Every recognised group consumes the event, even when its checks let nothing happen.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * soundKind is 1 for ringtone, 2 for notification, 3 for alarm. trackIndex is
     * the track row. Both are kept so the asynchronous permission callbacks know what to set.
     */
    private void requestWritePermission(final int soundKind,
                                        final int trackIndex) {
        pendingRequestCode = soundKind;
        pendingTrackIndex = trackIndex;
        // The storage permission is checked on every request. When it is already granted, the
        // sound is set at once below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform asks for one, typically after
            // the user has denied the permission before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    // Any answer other than positive drops the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode serves as the request
                                        // code, so onRequestPermissionsResult sees the same sound
                                        // kind.
                                        ActivityCompat.requestPermissions(Audio421019.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The sound kind doubles as the permission request code, and
            // onRequestPermissionsResult maps it back.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundKind);
            return;
        }

        // The kind is translated to RingtoneManager types: 1 stays TYPE_RINGTONE (1), 2 stays
        // TYPE_NOTIFICATION (2), and 3 becomes TYPE_ALARM (4).
        switch (soundKind) {
            case 1:
                setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared after a direct set. The asynchronous paths clear them in
        // onRequestPermissionsResult or in the dialog listeners.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String paramString,
                                      DialogInterface.OnClickListener paramOnClickListener,
                                      DialogInterface.OnCancelListener paramOnCancelListener) {
        new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as from an interrupted request, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a later grant cannot act on an
        // old row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the sound kind and row as requestWritePermission does, but first sends the user to
     * the system screen for writing settings. onActivityResult with code 50 picks the request up
     * again.
     */
    private void requestSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this package. Result
                                // code 50 is handled in onActivityResult.
                                intent.setData(Uri.parse("package:com.mivorio.dev704511.app851866"));
                                Audio421019.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate runtime permission for writing system settings, so
        // this is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clearing the pending task first keeps the progress dialog's cancel listener from cancelling
     * a task that has already finished. The dialog work is posted to the handler, which was
     * created on the main thread with the activity. A failed lookup (null) ends in the toast of
     * Audio421019_TrackInfoFailureTask instead.
     */
    void fetchTrackInfo(final AudioItem item, final StreamInfo result) {
        pendingTask = null;
        pendingItem = null;
        if ((handler != null) && (result == null)) {
            handler.post(new Audio421019_TrackInfoFailureTask(this));
        } else if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Without stream metadata, the dialog shows only the item's own title.
                    if ((result == null) || (result == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // With metadata the title has two lines, for example "Station", an
                            // empty line, then "Current song".
                            trackInfoTitle = (item.title + lineEnding + lineEnding
                                    + result.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        String listenerStatus = result.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        // The statistics fill five lines: status, current and unique listeners,
                        // peak, maximum, and bitrate. Each is formatted by its metadata string
                        // resource.
                        trackInfoShoutcast = (listenerStatus + lineEnding + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineEnding + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineEnding + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineEnding + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)}));
                    }
                    // Blank artist, album and year make onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the URL stored in lastBadHtml. Such live streams skip the network
     * lookup and get an empty info result.
     */
    private boolean isNewTrackUrl(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * The three steps the track-info callbacks take around filling the fields, as fetchTrackInfo
     * takes them: the lookup is over, the dialog opens scrolled to the top, no item is pending.
     */
    void stopTrackInfoLookup() {
        pendingTask = null;
    }

    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialog = new AlertDialog.Builder(this);
                dialog = trackInfoDialog.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing the dialog clear the flag, so it is not saved or
                        // shown again after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling removes the progress dialog, so the next request builds it
                        // fresh and onPrepareDialog starts a new lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (heading, divider and text) is shown only when its text is non-empty,
            // and the three views are always toggled together.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        // Unlike the other sections, the title is never hidden.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, Shoutcast and description follow the same pattern. A
                    // view the layout lacks is skipped, and the other views of its section are
                    // still set.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // The Shoutcast section shows the listener statistics from fetchTrackInfo; the
                    // tag callbacks leave it empty.
                    View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutHeading != null) {
                            shoutHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutText != null) {
                            shoutText.setText(trackInfoShoutcast);
                            shoutText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutHeading != null) {
                            shoutHeading.setVisibility(View.GONE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.GONE);
                        }
                        if (shoutText != null) {
                            shoutText.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The saved offset is restored only when a description is shown,
                            // because the scroll view is looked up in that branch.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out. Otherwise the saved offset would be clamped to the old
                                // height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Every time the progress dialog is prepared, a new lookup starts for the pending
            // item.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams go to the online status lookup unless their URL is the one stored
                // in lastBadHtml.
                if (item.trackType.isLiveStream()) {
                    if (isNewTrackUrl(item.uri)) {
                        pendingItem = item;
                        // Audio421019_TrackInfoDownloadCallback hands the status to fetchTrackInfo,
                        // and keeps the URL of a stream whose status page answers badly in
                        // lastBadHtml.
                        pendingTask = new OnlineInfoTask(new Audio421019_TrackInfoDownloadCallback(this, item));
                        ((OnlineInfoTask) pendingTask).execute(new String[]{item.uri});
                    } else {
                        // A stream whose URL failed before goes straight to fetchTrackInfo with
                        // StreamInfo.empty(). That fills the dialog from the item alone, with no
                        // network request.
                        fetchTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // Audio421019_TrackInfoLoadCallback shows the file's tags.
                    InfoListener fetchListener = new Audio421019_TrackInfoLoadCallback(this, item);
                    // Asset tracks are read through an AssetFileDescriptor. All other non-live
                    // tracks go by URI to RemoteFileInfoTask.
                    if (item.isAsset()) {
                        pendingTask = new AssetInfoTask(fetchListener);
                        AssetInfoTask localAssetTask = (AssetInfoTask) pendingTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Assets are opened relative to the playlist folder. For example,
                            // folder "audio" and file "a.mp3" give "audio/a.mp3", and an empty
                            // folder gives "a.mp3".
                            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, and the catch below then shows the item alone.
                            AssetFileDescriptor sourceFile = getAssets().openFd(assetPath);
                            localAssetTask.execute(new AssetFileDescriptor[]{sourceFile});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // onPrepareDialog runs inside showDialog before the dialog
                                // appears, so the removal is posted to run after that call
                                // returns. Audio421019_ShowTrackInfoTask then shows the item's own
                                // title and description.
                                handler.post(new Audio421019_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        pendingTask = new RemoteFileInfoTask(fetchListener);
                        ((RemoteFileInfoTask) pendingTask).execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, the progress
                // dialog is closed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only code 50, the write-settings screen, is handled. Its result code is not used;
            // canWriteSettings is asked again instead.
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1)
                            && (pendingTrackIndex != -1)) {
                        // Once settings can be written, the request goes on to the
                        // storage-permission step with the stored kind and row.
                        requestWritePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as telephony.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * ringtoneType must be a RingtoneManager type (1, 2 or 4), because getSoundTypeLabel throws for
     * any other value.
     */
    private void setSystemSound(int trackIndex, int ringtoneType) {
        // All four checks must pass before the service is asked: external storage mounted, a valid
        // row, not a live stream, and telephony for ringtones. Each failure shows its own toast
        // and returns.
        boolean storageAsExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!storageAsExternal) {
            // For example, sound kind 3 arrives here as TYPE_ALARM, and the toast names the
            // alarm_sound string.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }
            if (track == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (track.trackType.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The service gets the item, its folder and the sound type. It answers with the
            // RINGTONE_SET or ERROR broadcast.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            // The whole AudioItem travels as a Parcelable extra, the same way onSaveInstanceState
            // stores pendingItem.
            ringtoneIntent.putExtra("com.mivorio.dev704511.app851866.SetRingtoneService.AUDIO_ITEM", track);
            ringtoneIntent.putExtra("com.mivorio.dev704511.app851866.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            ringtoneIntent.putExtra("com.mivorio.dev704511.app851866.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types used here have labels. Any other value throws.
        if (ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            if (ringtoneType != RingtoneManager.TYPE_NOTIFICATION) {
                if (ringtoneType == RingtoneManager.TYPE_ALARM) {
                    return getString(R.string.alarm_sound);
                }
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            return getString(R.string.notification_sound);
        }
        return getString(R.string.ringtone);
    }

    /**
     * Example: title "Song", artist "Artist" and album "Album" give "Song (Artist, Album)". A URL
     * item adds its URI after a space. Without a title, the URI alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                hasArtist = (item.artist != null) && (item.artist.length() > 0);
                hasAlbum = (item.album != null) && (item.album.length() > 0);
                hasYear = (item.year != null) && (item.year.length() > 0);
                String extras = "";
                // Present parts are joined with ", " in the order artist, album, year. For
                // example, only album "Album" and year "Y" give " (Album, Y)", so the text is
                // "Song (Album, Y)".
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    extras = " (";
                    if (hasArtist) {
                        extras = extras + item.artist;
                        if (hasAlbum) {
                            extras = extras + ", " + item.album;
                        }
                        if (hasYear) {
                            extras = extras + ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        extras = extras + item.album;
                        if (hasYear) {
                            extras = extras + ", " + item.year;
                        }
                    } else if (hasYear) {
                        extras = extras + item.year;
                    }
                    extras = extras + ")";
                }
                text = title + extras;
                if (item.isUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                // Without a title, a null or empty URI leaves text empty, and the result is
                // listening_to formatted with an empty string.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * When the menu item does not exist yet, the request is stored in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears the stored request even when no menu item exists.
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. It is called from
     * onStart, onServiceConnected, the Playing broadcast, a playlist load and playTrack.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is not playing this list, the whole control bar is reset to the
            // no-track state.
            if ((audioService == null) || (!isPlayingPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The seek bar's range is set to getDuration, and positions are used as
                    // progress without conversion.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached yet or the no-track
                    // text is shown. This keeps an error message set by the receiver.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTitle(trackTitle);
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 for position or duration means unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only the user's drags seek, and only while this list is playing.
                        // Otherwise just the time label follows the thumb.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons end up following the service's own isPlaying, whatever the branches
                // above showed.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * maxAge tells the manager how old a saved copy may be before it is rebuilt. 86,400,000 is 24
     * hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.action.LOAD",
                null, this, Audio421019_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME",
                "Audio421019_playlist.json");
        loadIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        // The result comes back through PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads
        // to expandPlaylist.
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev704511.app851866.Audio421019.PlaylistManager.action.SAVE",
                null, this, Audio421019_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME",
                "Audio421019_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before the save
        // request is sent.
        Audio421019_PlaylistManager.setCurrentPlaylist(playlist);
        // PLAYLIST_SAVED is received but changes nothing on screen.
        startService(saveIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        //does nothing
    }

    private void setPlayPauseVisible(boolean enabled) {
        // The pause button shows only when the caller says playing and the service is playing this
        // list. Exactly one of the two buttons is visible.
        int playing = 0;
        if ((enabled) && (isPlayingPlaylist())) {
            playing = 1;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing == 1) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing == 1) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Active modes are tinted with normalTint, inactive ones with the dimmed accentTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the drawable already set and only changes the tint. The other
                    // modes reset the icon to ic_shuffle_black_24dp.
                    ib.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK is the only mode with the repeat-one icon. ALL_TRACKS differs from OFF
            // only by its tint.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(color);
                    iv.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (feedbackToast == null)
                feedbackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (feedbackToast != null) {
                feedbackToast.setText(text);
                feedbackToast.show();
            }
        }
    }

    private void setTotalTime(String secs) {
        if (totalTimeView == null)
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (totalTimeView != null)
            totalTimeView.setText(secs);
    }

    private void setCurrentTime(String secs) {
        // currentTimeView is looked up once. Unlike seekBar and trackTitleView, onStop leaves it
        // set.
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null)
            currentTimeView.setText(secs);
    }

    /**
     * Every setTitle call with a String in this class reaches this private String overload. It
     * writes the control-bar title view, not the window title.
     */
    private void setTitle(String title) {
        // statusText is recorded even when the view is missing, because the receivers and
        // onSaveInstanceState read it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            // The time view is made visible again, because the blinker may have stopped while it
            // was hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service and carries the playback position
     * over from the list the service already holds. A service that plays an unrelated list keeps
     * it, and nothing here changes it.
     */
    private void applyPlaylist(Playlist paramPlaylist) {
        // Needs both a service and a list. Without a service the list is only shown locally, and
        // onServiceConnected reconciles it later.
        if ((audioService != null) && (paramPlaylist != null)) {
            Playlist priorityPlaylist = audioService.getPlaylist();
            if (priorityPlaylist != null) {
                Playlist.checkState();
                // The comparison is against the playlist field, not the parameter. Callers in this
                // class assign the field to the parameter first, so both refer to the same list.
                boolean playlistsDiffer = !priorityPlaylist.isIdentical(playlist);
                if (playlistsDiffer) {
                    boolean alreadyPlaying = priorityPlaylist.isSamePlaylist(paramPlaylist);
                    // The service plays another playlist, so return before setPlaylist and leave
                    // that playback running.
                    if (!alreadyPlaying) {
                        return;
                    }
                    // For example, if the service's list is at index 4 but the player is on
                    // another item that sits at index 5 of the new list, tracksDiffer is true.
                    // indexOf then finds 5, and the new list moves to row 5.
                    int priorityIndex = priorityPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the one
                    // actually playing. An index of -1 always counts as a mismatch.
                    boolean tracksDiffer = priorityIndex != -1 ? !AudioItem.isSame(priorityPlaylist.getItem(priorityIndex), audioService.getCurrentItem()) : true;
                    if (tracksDiffer) {
                        priorityIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Look the playing item up in the new list, first by item and then by
                            // URI alone. For example, an entry whose title changed after expansion
                            // but whose URI stayed the same is still found by the second lookup.
                            priorityIndex = paramPlaylist.indexOf(item);
                            if (priorityIndex == -1) {
                                priorityIndex = paramPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // If the playing item is not in the new list, the lookup returns -1, which
                    // fails isValidIndex, so the new list keeps its own current index.
                    if (paramPlaylist.isValidIndex(priorityIndex)) {
                        paramPlaylist.setCurrentIndex(priorityIndex);
                    }
                }
                // Copies the service's state into the list, so savePreferences stores the real
                // player state under "playerState".
                paramPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list yet or when the lists are identical, so
            // the service always ends up with paramPlaylist.
            audioService.setPlaylist(paramPlaylist);
            audioService.resumePosition = 0;
        }
    }
}

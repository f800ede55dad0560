/*
 * Shows one fixed playlist of tracks, plays them through a bound AudioService and mirrors each
 * track's download state from a bound AudioCacheService. When the resource arrays hold expandable
 * tracks, the playlist is loaded or expanded by Audio421029_PlaylistManager, and the results come
 * back as local broadcasts to PlaylistManagerReceiver; otherwise it is built straight from the
 * arrays in onCreate. Playback state, position and now-playing text arrive through
 * AudioServiceReceiver and drive the seek bar, title, play and pause buttons, and a blinking time
 * view while paused. CacheSyncTask reconciles each row's cache record with the files on storage
 * and with the player's current track, and is restarted after connections, cache broadcasts and
 * state changes. Services are bound and receivers registered in onStart, and all of them are
 * released again in onStop.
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
 * The playlist field is this screen's own list. The service may hold that same object, an equal
 * list (isSamePlaylist), another screen's list or none, and most controls touch the service only
 * when isPlayingOwnPlaylist holds. Context menu choices carry the row index as their item id and
 * an action code as their group id.
 */
public class Audio421029 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Receives the two results SetRingtoneService reports, RINGTONE_SET and ERROR, through the
     * local broadcast manager. An instance is registered in onStart only while the field is null,
     * and it is unregistered and the field cleared in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!"com.mivorio.dev704511.app851866.SetRingtoneService.RINGTONE_SET".equals(s))
                "com.mivorio.dev704511.app851866.SetRingtoneService.ERROR".equals(s);
        }

        public SetRingtoneReceiver()
        {
        }
    }

    /**
     * Handles the manager's replies to LOAD, EXPAND and SAVE requests. For a loaded or expanded
     * list it takes the manager's current playlist as this screen's list, reapplies the stored
     * repeat and shuffle modes, redraws the rows and, where allowed, hands the list to the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean handOver = true;
            if ("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    handOver = false;
                // The modes are read before the playlist field is replaced, because getRepeatMode
                // and getShuffleMode fall back to the current playlist's modes. The stored user
                // choice then overrides whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio421029_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Gives the loaded list to the service with its current index matched to the
                    // service's current track, so the playing row stays marked after the list
                    // object changes.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is written back through the manager at once;
                    // savePlaylist also makes it the manager's current playlist.
                    savePlaylist();
                    if (handOver)
                    {
                        // resumePosition is zeroed each time a list is handed over, so the service
                        // does not resume an old position into the new list.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    // A paused track of this list starts the time view blinking again, because the
                    // new list object replaced the state the blink was tied to.
                    if (audioService != null && isPlayingOwnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved list available, the list is rebuilt from the resource arrays
                // instead, and the refresh spinner is shown until PLAYLIST_EXPANDED or an ERROR
                // arrives.
                expandPlaylist();
                return;
            }
            // Same steps as PLAYLIST_LOADED, except that no save is requested here (expandPlaylist
            // asks the manager to save after expanding), updateControls is not called, and the
            // spinner is hidden even when the manager has no playlist.
            if ("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    handOver = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio421029_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (handOver)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts reach the status switch. The STATUS extra must name a
            // PlaylistStatus constant, since valueOf throws IllegalArgumentException for any other
            // string. Only ERROR_EXPANDING changes the screen, by hiding the refresh spinner that
            // expandPlaylist started.
            if (!"com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                        return;

                    case ERROR_LOADING:
                        return;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    /**
     * Every change in the cache redraws the list and reconciles the records again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        /**
         * Any cache broadcast (status change, loaded, downloaded, deleted or error) redraws the
         * rows at once, before the reconciliation runs in the background. Since startCacheSync
         * cancels the running task, a burst of broadcasts leaves only the last task to finish and
         * redraw.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            startCacheSync();
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    /**
     * Reacts to the player's broadcasts only while the service is playing this screen's list, so
     * playback started from another screen leaves these controls as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingOwnPlaylist())
                return;
            if ("com.mivorio.dev704511.app851866.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev704511.app851866.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704511.app851866.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. Every state
                // change ends with a row redraw and a new cache sync, so the row markers follow
                // the player.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the new track's text, switches to the pause button and restarts
                // the time display at 0:00.
                case Preparing:
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    // The title is cleared only when it shows real track text; a title that
                    // already reads no_track keeps that text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;

                case Playing:
                    updateControls();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // The cache records of the rows follow the playback state too.
                startCacheSync();
                return;
            }
            if ("com.mivorio.dev704511.app851866.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra is used both as the seek bar progress and, formatted by
                    // TimeFormatter, as the current time text; a missing extra gives 0.
                    int position = intent.getIntExtra("com.mivorio.dev704511.app851866.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev704511.app851866.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704511.app851866.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the player is stopped, a
                // non-empty text is blanked unless the title already reads no_track. Example:
                // stopped player, title showing a track, text arrives: the title becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTitleText(nowPlayingText);
                return;
            }
            // An ERROR broadcast puts its message in the title; a missing message leaves the title
            // unchanged.
            if (!"com.mivorio.dev704511.app851866.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev704511.app851866.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev704511.app851866.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item. It closes the progress dialog and
     * clears pendingItem, so no lookup stays half started.
     */
    final class ClearPendingRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            removeDialog(3);
            pendingItem = null;
        }
    }

    /**
     * Carries the item whose lookup failed, so the info dialog can still open with the item's own
     * fields.
     */
    final class TrackLoadFailedRunnable
        implements Runnable
    {

        private final AudioItem item;

        @Override
        public final void run()
        {
            // removeDialog discards the progress dialog rather than only hiding it, so the next
            // showDialog(3) builds it fresh.
            removeDialog(3);
            // Falls back to the basic information contained in the playlist item
            showTrackInfo(item, StreamInfo.empty());
        }

        TrackLoadFailedRunnable(AudioItem audioitem)
        {
            item = audioitem;
        }
    }

    /**
     * Background pass over the playlist that brings each row's cache record in line with the files
     * on storage and with the player's current track. It returns TRUE when it changed any record;
     * onPostExecute then redraws the rows. It reads the activity's fields from the worker thread
     * through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Must be set before execute; startCacheSync does that.
         */
        Audio421029 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean boolean1 = (Boolean)obj;
            // A cancelled task does not redraw, because the task that replaced it redraws when it
            // finishes.
            if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist playlist1 = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service, nothing is reconciled and the result is
            // FALSE.
            if (playlist1 != null && activity.cacheService != null)
            {
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service plays another list, the empty item stands in as current, so
                    // no row matches it and every row left in PLAYING or STREAMING is reset to
                    // STOPPED below.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioitem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(audioitem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem citem = activity.cacheService.getItem(uri);
                                // A record flagged as cached loses the flag when storage is not
                                // ready or its file is gone. A DOWNLOADED record without the flag
                                // gets the flag when its file exists, and otherwise drops back to
                                // NONE. Example: a DOWNLOADED track whose file was removed becomes
                                // NONE and counts as a change.
                                if (citem.cached)
                                {
                                    if (!(storageReady && activity.isCachedFileAvailable(citem.cachedFile)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (citem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(citem.cachedFile))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = citem.state;
                                // A QUEUED record starts downloading only when downloads are
                                // allowed and the track is downloadable and not a live stream.
                                // Rows still marked as playing or streaming that are not the
                                // player's current track are set to STOPPED.
                                if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        activity.cacheService.downloadUrl(item.uri);
                                } else
                                if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row of this list gets STREAMING, PLAYING or
                            // PAUSED from the service. A stopped player skips the rest of the loop
                            // body, so that row keeps its status and does not count as a change.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // With no player bound, only the cached flags and DOWNLOADED records are
                    // checked, by the same rules as above; no download is started and no playing
                    // status is touched.
                    int i = activity.playlist.getCount();
                    changed = false;
                    for (int index = 0; index < i && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String s = item.uri;
                            if (activity.cacheService.hasItem(s))
                            {
                                CacheItem citem = activity.cacheService.getItem(s);
                                if (citem.cached)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(citem.cachedFile))
                                        continue;
                                    activity.cacheService.setItemFlag(s, false);
                                } else
                                {
                                    if (citem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageReady && activity.isCachedFileAvailable(citem.cachedFile))
                                        activity.cacheService.setItemFlag(s, true);
                                    else
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService audiocacheservice = activity.cacheService;
            }
            // Wraps the result because AsyncTask passes results as Object here; onPostExecute
            // unboxes it.
            return new Boolean(changed);
        }
    }


    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareMenuVisible;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playbackMode;
    private View trackInfoView;
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeColors. The share text names this
     * colour when it has nothing else to say.
     */
    int accentColor;
    /**
     * The track info fields are the texts the info dialog shows; setTrackInfo fills them and the
     * instance state bundle keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's text, saved with the state and restored after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; onPrepareDialog fills the dialog's views only when it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; saved in the state bundle so onCreate knows a lookup was
     * running. onPrepareDialog for dialog 3 reads it to choose the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, so that cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoLoadTask currentTask;
    /**
     * Uri compared in isNewTrackUrl; a live stream whose uri equals it skips the online lookup.
     * Declared volatile because lookup callbacks may touch it off the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Row index to play once both the list and the service are ready; -1 means none. It comes from
     * the AutoPlayTrack extra of the starting intent.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;
    private boolean activityInBackground;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it then.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh action in the menu; set when the playlist has expandable tracks.
     */
    private boolean needRefreshAction;
    private int toolbarSwatchColor;
    /**
     * Main tint of the playback controls; 0xdfffffff until applyToolbarColors derives it from the
     * toolbar theme or a swatch.
     */
    private int toolbarColor;
    /**
     * Weaker tint, used by the shuffle and repeat indicators while their mode is off.
     */
    private int toolbarAccentColor;
    /**
     * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm); -1 when nothing is
     * pending. The same value is the permission request code.
     */
    private int permissionRequestCode;
    /**
     * Row index of the sound request in flight; -1 when none.
     */
    private int permissionRequestItem;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the playback connection's onServiceConnected and onServiceDisconnected or
     * onStop.
     */
    private boolean serviceBound;
    /**
     * True once bindService was called and until onStop unbinds. onStop unbinds when either this
     * or serviceBound is set, and onStart binds only when both are false.
     */
    private boolean bindRequested;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Display rotation taken in onCreate; -1 until then.
     */
    private int lastRotation;
    private LocalBroadcastManager broadcastManager;
    private Toast toast;
    /**
     * Created with the activity, so its posts run on the main thread.
     */
    private final Handler handler;
    private AudioService audioService;
    private ServiceConnection playbackConnection;
    private AudioCacheService cacheService;
    /**
     * Takes the result of bindService in onStart, so it is true from the bind call on, not only
     * after the connection arrives.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * At most one reconciliation task is kept; starting a new one cancels the previous.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private PlaylistLoadTask pendingLoadTask;
    private TextView titleView;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. Several checks
     * compare it with no_track to tell whether real track text is showing.
     */
    private String statusText;
    private BlinkTimer blinkTimer;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Polls the service once a second while a track plays and moves the seek bar and current time.
     */
    private Runnable progressUpdater;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Which visibility the blink runnable applies next; it flips on each tick.
     */
    private boolean titleBlinkVisible;

    /**
     * Both connections are created once here, so the same objects are passed to bindService and
     * unbindService for the whole life of the activity.
     */
    public Audio421029()
    {
        accentColor = -1;
        permissionRequestCode = -1;
        permissionRequestItem = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        toolbarColor = 0xdfffffff;
        toolbarAccentColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = false;
        shareMenuVisible = false;
        titleBlinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        playbackConnection = new ServiceConnection() {

            // Takes the service from the binder and then settles which list it plays. A non-empty
            // service list that is the same playlist replaces the local object, so both share one
            // current index. A missing or empty service list is replaced by the local list.
            // Another screen's non-empty list is left alone. Any pending autoplay then runs, and
            // the icons and cache records follow.
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                updateControls();
                if (audioService != null && isPlayingOwnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.getCount() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                    }
                    // An explicit track from the starting intent wins over a plain autoplay
                    // request, which starts at row 0. Both are cleared once used, so a later
                    // reconnect does not play again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateModeIndicators();
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The service is first switched to one cache file and then asked to load this
                // screen's record file. The sync started here runs on whatever records are
                // present; the LOADED broadcast triggers another one through
                // AudioCacheServiceReceiver.
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                cacheService.switchCache("audio_cache.dat");
                cacheService.requestLoad("Audio421029_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                // The load task waits on the connection, so it is dropped with it.
                pendingLoadTask = null;
            }
        };
        // Toggles the current-time view each tick to mark the paused state. INVISIBLE keeps
        // the view's space so the bar does not shift.
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (titleBlinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
        // Reschedules itself every 1000 ms only while the service reports playing, so the polling
        // stops by itself once playback stops or pauses. A position of -1 shows 0:00.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if (audioService != null && seekBar != null)
                {
                    int i = audioService.getCurrentPosition();
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * True only when a service is bound and it holds the same playlist as this screen.
     */
    private boolean isPlayingOwnPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the adapter on the first call and swaps the list into it afterwards, then scrolls to
     * the row stored as listIndex by savePreferences. Once a list and a service are present it
     * settles autoplay: the track plays only when the player is stopped, or paused on another
     * list. Example: paused on this list, autoPlayTrack 4: nothing plays and the request is still
     * cleared.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio421029));
        } else
        {
            PlaylistAdapter playlistadapter1 = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter1 != null)
                playlistadapter1.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(i);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean flag3 = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag3)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if (!autoPlayPending)
                    return;
                boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative row indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int i)
    {
        if (i < 0)
        {
            return;
        } else
        {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Marks the row as current, then starts playback through startService with the row in
     * TRACK_INDEX, so the service keeps running after this screen unbinds. Nothing plays when the
     * adapter has no item at that row or no service is bound. titleView is cleared so the next
     * title update looks the view up again.
     */
    private void playTrack(int i)
    {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null)
            audioitem = playlistadapter.getItem(i);
        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704511.app851866.extra.TRACK_INDEX", i);
            startService(intent);
            titleView = null;
            // When not yet connected, binds with the same intent; the connection callback then
            // refreshes the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Separate named file for the repeat and shuffle modes; listIndex, playerState and
     * currentTrack go to the activity's own preferences instead.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.mivorio.dev704511.app851866.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, updates the icon and stores the
     * mode's name under REPEAT_MODE. commit writes synchronously, so the next getRepeatMode reads
     * the new value. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPreferences2();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Sets the mode on the local list and on the service's list. Turning shuffle on reshuffles the
     * local list; the service's list is reshuffled only when there is no local list or when
     * hasSameOrder reports a different order from the freshly shuffled local list, so a list
     * shared with the service is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPreferences2();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The stored name wins, with OFF when nothing is stored. valueOf either returns a constant or
     * throws, so the playlist, service and OFF fallbacks run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPreferences2();
        Playlist.RepeatMode repeatmode = null;
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name, SEQUENTIAL when absent, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPreferences2();
        Playlist.ShuffleMode shufflemode = null;
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Stores the first fully visible row as listIndex and, with a playlist, its player state and
     * current index. Nothing is stored before the layout manager exists.
     */
    private void savePreferences()
    {
        if (listLayoutManager != null)
        {
            // With no row fully visible, 0 is stored instead.
            int i = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share appears as an always-shown action only while shareMenuVisible is set and is removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the check marks follow modes changed by the toolbar
     * buttons. Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and repeat modes
     * other than the two named ones check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu2 = menuitem.getSubMenu();
            if (submenu2 != null)
            {
                MenuItem menuitem8 = submenu2.findItem(getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (menuitem8 != null)
                    menuitem8.setChecked(true);
            }
        }
        MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
        if (menuitem1 != null)
        {
            SubMenu submenu1 = menuitem1.getSubMenu();
            if (submenu1 != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int k = R.id.repeat_mode_off;
                switch (repeatmode)
                {
                case ONE_TRACK:
                    k = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    k = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem menuitem7 = submenu1.findItem(k);
                if (menuitem7 != null)
                    menuitem7.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position first, so updatePlaylistView can scroll back to it after the
     * expanded list arrives. Repeat choices count as handled only with a playlist; otherwise they
     * fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.share:
            // Share text comes from the service when it has a loaded track: listening_to with the
            // now-playing text, then a space and the uri for a url item. Example: now playing
            // "Song" from a url: the text is listening_to("Song") followed by " " and the uri.
            // Without a loaded track, the local list's current item is described by
            // buildListeningText.
            String text = "";
            if (audioService != null && audioService.isTrackLoaded())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isUrl())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + audioitem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildListeningText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.getName(this, accentColor)) : text;
            Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent1);
            handled = true;
            break;

        // Shuffle choices leave handled false, so the item also reaches super.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // The stop action goes to the service, which stops whichever list it is playing.
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Group ids are 6 track info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4
     * share and 11-19 the cache entries of a downloadable track. The item id is the row index,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                // With no item at the row, the header shows a generic title and the track info
                // entry is left out.
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            if (audioitem != null && audioitem.isDownloadable())
                addCacheMenuItems(contextmenu, i, audioitem);
        }
    }

    /**
     * The groups onContextItemSelected handles for a downloadable track, as its cache record and
     * the player allow: a cached copy can be played or deleted, a queued or running download
     * cancelled, and any other track downloaded (then played) or streamed. The service's current
     * track of this playlist can be paused or stopped, and rewound like a track with a saved
     * position.
     */
    private void addCacheMenuItems(ContextMenu contextmenu, int i, AudioItem audioitem)
    {
        CacheItem citem = cacheService != null ? cacheService.getItem(audioitem.uri) : CacheItem.empty();
        // isPlayingOwnPlaylist is checked first, so audioService and playlist are non-null when
        // dereferenced. Example: this list's current row is paused with a cached copy: play, stop,
        // rewind and delete are offered, but not pause.
        boolean current = isPlayingOwnPlaylist() && playlist.isCurrentIndex(i) && !audioService.isStopped();
        boolean playing = current && audioService.isPlaying();
        if (citem.cached)
        {
            if (!playing)
                contextmenu.add(14, i, 0, R.string.cache_menu_play);
        } else
        if (citem.state == CacheItem.CacheState.QUEUED || citem.state == CacheItem.CacheState.DOWNLOADING)
        {
            contextmenu.add(13, i, 0, R.string.cache_menu_cancel_download);
        } else
        {
            contextmenu.add(11, i, 0, R.string.cache_menu_download_and_play);
            contextmenu.add(12, i, 0, R.string.cache_menu_download);
            if (!playing)
                contextmenu.add(15, i, 0, R.string.cache_menu_stream);
        }
        if (playing)
            contextmenu.add(16, i, 0, R.string.cache_menu_pause);
        if (current)
            contextmenu.add(17, i, 0, R.string.cache_menu_stop);
        if (current || citem.progress > 0)
            contextmenu.add(18, i, 0, R.string.cache_menu_rewind);
        if (citem.cached)
            contextmenu.add(19, i, 0, R.string.cache_menu_delete);
    }

    /**
     * The item id is the row index and the group id the action; an id of -1 and unknown groups go
     * to super. Group 6 opens the track info lookup at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuitem);
        int group = menuitem.getGroupId();
        if (group != 6)
        {
            Intent intent = null;
            boolean changed = false;
            switch (group)
            {
            // Setting a sound needs two permissions in turn: writing system settings first, then
            // external storage in setSoundWithPermission. Without the first, requestWriteSettings
            // keeps the type and row and sends the user to the system screen.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, i);
                        break;
                    }
                    requestWriteSettings(1, i);
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, i);
                        break;
                    }
                    requestWriteSettings(2, i);
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, i);
                        break;
                    }
                    requestWriteSettings(3, i);
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioitem1 = playlist.getItem(i);
                        if (audioitem1 != null)
                        {
                            String text = buildListeningText(audioitem1);
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.getName(this, accentColor)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Download and play: the play request is wrapped in a PendingIntent for the cache
            // service to send when the download is complete. It carries the row, player type,
            // playlist id, the manager's action prefix, the title, and a second PendingIntent that
            // loads the saved playlist file.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioitem7 = playlist.getItem(i);
                    if (audioitem7 != null && audioitem7.isDownloadable() && !audioitem7.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from NotificationIdGenerator.
                        // PendingIntents that differ only in extras would otherwise match an
                        // existing one, and with flags 0 the older extras would be kept.
                        int requestCode = NotificationIdGenerator.next();
                        Playlist playlist1 = playlist;
                        String title = audioitem7.title;
                        Intent playIntent = new Intent("com.mivorio.dev704511.app851866.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704511.app851866.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null)
                            playIntent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYLIST_ID", playlist1.id);
                        playIntent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYLIST_MANAGER_PREFIX", Audio421029_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev704511.app851866.extra.TITLE", title);
                        Intent loadIntent = Audio421029_PlaylistManager.createLoadIntent(this, "Audio421029_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingintent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioitem7.uri, false, true, pendingintent);
                            } else
                            {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent.
                                Intent intent1 = new Intent("com.mivorio.dev704511.app851866.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.mivorio.dev704511.app851866.extra.FROM_URI", audioitem7.uri);
                                intent1.putExtra("com.mivorio.dev704511.app851866.extra.AUTOPLAY", true);
                                intent1.putExtra("com.mivorio.dev704511.app851866.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(intent1);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download, without autoplay; live streams and non-downloadable tracks are
            // ignored.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioitem8 = playlist.getItem(i);
                    if (audioitem8 != null && audioitem8.isDownloadable() && !audioitem8.trackType.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadUrl(audioitem8.uri);
                        } else
                        {
                            Intent intent2 = new Intent("com.mivorio.dev704511.app851866.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev704511.app851866.extra.FROM_URI", audioitem8.uri);
                            intent2.putExtra("com.mivorio.dev704511.app851866.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioitem6 = playlist.getItem(i);
                    if (audioitem6 != null)
                        cacheService.cancelDownload(audioitem6.uri);
                }
                break;

            // Play and Stream both call playTrack with the row; here they differ only in the menu
            // label.
            case 14:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track of this list,
            // and they clear the saved resume position first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind on the player's current row seeks to 0 and clears the saved progress; on any
            // other row it only clears the saved progress. The rows redraw when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(i), 0);
                        changed = true;
                    } else
                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(i), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null)
                            adapter2.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or, without one, through a DELETE
            // intent to the cache service.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioitem5 = playlist.getItem(i);
                    if (audioitem5 != null)
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioitem5.uri);
                        } else
                        {
                            Intent intent3 = new Intent("com.mivorio.dev704511.app851866.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.mivorio.dev704511.app851866.extra.FROM_URI", audioitem5.uri);
                            startService(intent3);
                        }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
        } else
        if (playlist != null)
        {
            // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 reads
            // pendingItem and starts the matching lookup.
            AudioItem audioitem9 = playlist.getItem(i);
            if (audioitem9 != null)
            {
                audioitem9.trackType.isLiveStream();
                pendingItem = audioitem9;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Records the type and row, then asks for external storage permission if it is missing, first
     * through a rationale dialog when the system asks for one. The type doubles as the request
     * code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and
     * alarm. With permission already held, the sound is set at once and the request cleared.
     */
    private void setSoundWithPermission(int type, int item)
    {
        permissionRequestCode = type;
        permissionRequestItem = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        switch (i)
                        {
                        // Declining or any other button drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestItem = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored type as request code, so the result arrives under
                            // the same 1, 2 or 3.
                            ActivityCompat.requestPermissions(Audio421029.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, permissionRequestCode);
                            return;

                        default:
                            permissionRequestCode = -1;
                            permissionRequestItem = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, type);
            return;
        }
        switch (type)
        {
        case 1:
            setAsSound(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(permissionRequestItem, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling with
     * back goes to the cancel listener.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * An empty grantResults array means the request was interrupted, and nothing is set. The
     * pending type and row are cleared for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(permissionRequestItem, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    /**
     * Keeps the type and row while the user visits the system write settings screen for this
     * package; request code 50 brings the result to onActivityResult, which resumes the request.
     */
    private void requestWriteSettings(int type, int item)
    {
        permissionRequestCode = type;
        permissionRequestItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                switch (i)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionRequestItem = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev704511.app851866"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    permissionRequestCode = -1;
                    permissionRequestItem = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older releases are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Task callbacks may arrive off the main thread, so the dialog work is posted to the handler.
     * currentTask and pendingItem are cleared first, so a later cancel or dialog prepare does not
     * reuse them. A failed lookup (null) closes the progress dialog with a toast instead.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            if (result == null)
            {
                handler.post(new Audio421029_TrackInfoFailureTask(this));
                return;
            }
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog opens.
                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // fills the info views only while it is true.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml, true otherwise.
     */
    private boolean isNewTrackUrl(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * The three steps the track-info callbacks take around filling the fields, as showTrackInfo
     * takes them: the lookup is over, the dialog opens scrolled to the top, no item is pending.
     */
    void stopTrackInfoLookup()
    {
        currentTask = null;
    }

    void updateTrackInfoDisplay()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        pendingItem = null;
    }

    /**
     * Dialog 2 shows the track info; its inflated view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach it. Dialog 3 is the progress dialog of a lookup;
     * cancelling it cancels the running task and discards the dialog, and does nothing when no
     * task runs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, status, description) shows its
     * heading, divider line and text only when its text is non-empty. Example: an empty artist
     * sets all three artist views to GONE. A missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview.setText(trackInfoTitle);
                    else
                        textview.setText(getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll view is only looked up when there is a description, so the
                        // saved scroll offset is restored only in that case.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restores the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else
        if (id == 3)
        {
            // Dialog 3 starts the fetch that fits the item. A live stream gets an online lookup,
            // unless its uri equals lastBadHtml, in which case empty info is shown at once. An
            // asset is read through its file descriptor. Anything else gets a remote lookup. The
            // page's callback classes take the results: Audio421029_TrackInfoDownloadCallback the
            // stream's status, Audio421029_TrackInfoLoadCallback the tags.
            final AudioItem audioitem = pendingItem;
            if (audioitem != null)
            {
                if (audioitem.trackType.isLiveStream())
                {
                    if (isNewTrackUrl(audioitem.uri))
                    {
                        pendingItem = audioitem;
                        OnlineInfoTask onlineinfotask = new OnlineInfoTask(new Audio421029_TrackInfoDownloadCallback(this, audioitem));
                        currentTask = onlineinfotask;
                        onlineinfotask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, StreamInfo.empty());
                    return;
                }
                // pendingItem stays set while the fetch runs, so a recreated activity can restart
                // it from the saved state.
                pendingItem = audioitem;
                if (audioitem.isAsset())
                {
                    AssetInfoTask assetinfotask = new AssetInfoTask(new Audio421029_TrackInfoLoadCallback(this, audioitem));
                    currentTask = assetinfotask;
                    try
                    {
                        String file = audioitem.uri;
                        String folder = playlist.folder;
                        // Asset tracks live under the playlist's folder when it is set. Example:
                        // folder "music" and file "a.mp3" open "music/a.mp3"; an empty or null
                        // folder opens "a.mp3".
                        String s = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(s)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // An asset that cannot be opened ends the lookup and hands the item to
                        // Audio421029_ShowTrackInfoTask through the handler.
                        ioexception.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Audio421029_ShowTrackInfoTask(this, audioitem));
                        return;
                    }
                }
                RemoteFileInfoTask remoteinfotask = new RemoteFileInfoTask(new Audio421029_TrackInfoLoadCallback(this, audioitem));
                currentTask = remoteinfotask;
                remoteinfotask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // With no pending item, the progress dialog is closed through ClearPendingRunnable
            // instead of waiting for a lookup that was never started.
            if (handler != null)
                handler.post(new ClearPendingRunnable());
        }
    }

    /**
     * Request 50 is the return from the system write settings screen. If writing is now allowed
     * and a type and row are pending, the request continues with the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestItem != -1)
                    setSoundWithPermission(permissionRequestCode, permissionRequestItem);
            } else
            {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing manager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * index is the row index and ringtoneType a RingtoneManager type. External storage must be
     * mounted. Live streams are refused, and a ringtone also needs telephony. The item, folder and
     * type go to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(index))
                    audioitem = playlist.getItem(index);
                else
                    audioitem = null;
                if (audioitem != null)
                {
                    if (audioitem.trackType.isLiveStream())
                    {
                        // The message names the sound type through getRingtoneTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704511.app851866.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev704511.app851866.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev704511.app851866.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their display names and throws
     * IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Describes an item as its title with artist, album and year in parentheses, skipping empty
     * parts, plus a space and the uri for url items. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". Without a title the uri alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioitem)
    {
        String s = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String titleWithDetails = title + " (";
                    if (hasArtist)
                    {
                        String withArtist = titleWithDetails + artist;
                        titleWithDetails = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                            titleWithDetails = titleWithDetails + ", " + year;
                    } else
                    if (hasAlbum)
                    {
                        titleWithDetails = titleWithDetails + album;
                        if (hasYear)
                            titleWithDetails = titleWithDetails + ", " + year;
                    } else
                    if (hasYear)
                    {
                        titleWithDetails = titleWithDetails + year;
                    }
                    title = titleWithDetails + ")";
                }
                s = audioitem.isUrl() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else
            {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    s = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Play hands the local list to the service and plays its current index, or row 0 without a
     * list. Previous and next go to the service while it plays this list; otherwise they only move
     * the local current index and redraw, and nothing plays.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int i = view.getId();
        if (i == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent6 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent6.putExtra("com.mivorio.dev704511.app851866.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent6.putExtra("com.mivorio.dev704511.app851866.extra.PLAYER_TYPE", 0);
                startService(intent6);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (i == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if (i == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if (i == R.id.prev)
        {
            if (isPlayingOwnPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                if (adapter2 != null)
                    adapter2.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (i == R.id.next)
        {
            if (isPlayingOwnPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null)
                    adapter1.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (i == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between the two modes and names the new state in a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (i == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch (repeatmode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * SEQUENTIAL uses the weaker accent tint and SHUFFLE the main toolbar tint, so an active mode
     * stands out. SHUFFLE keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            switch (shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                return;

            case SHUFFLE:
                imagebutton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                return;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the accent tint; ONE_TRACK and ALL_TRACKS use the main toolbar tint, and ONE_TRACK
     * has its own drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            switch (repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                return;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                return;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                return;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Keeps one Toast and changes its text, so rapid taps update a single toast instead of
     * creating a new one each time.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * The text is stored in statusText even when no title view is found; playTrack and onStop
     * clear titleView, so the next call looks it up again.
     */
    private void setTitleText(String s)
    {
        statusText = s;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    /**
     * Leaves the time view visible, so it is never left hidden partway through a blink.
     */
    private void stopBlinking()
    {
        if (blinkTimer == null || currentTimeView == null)
        {
            return;
        } else
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            return;
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * The seek bar is looked up when it was cleared by onStop.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Runs a new CacheSyncTask in place of one still running.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Maps the cached file name to a path through the cache service and checks that the file
     * exists; it is called from CacheSyncTask's worker thread.
     */
    private boolean isCachedFileAvailable(String s)
    {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getCachedPath(s)).exists();
    }

    /**
     * A result other than the shared empty StreamInfo adds the song title after a blank line and
     * builds the status block: online or offline, current and unique listeners, peak, maximum and
     * bitrate, one per line. A status of 0 reads as offline. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo result)
    {
        if (result != null && result != StreamInfo.empty())
        {
            String s = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + s + s + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder().append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s).append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(s).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(s).append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(s).append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a new list to the service. If the service holds another screen's list, nothing
     * changes. If it holds the same playlist as a different object, the loaded list's current
     * index is set to the service's current track: the service's index when its item matches,
     * otherwise the track found by item, then by uri. Example: the service plays "b.mp3" at its
     * index 3 and the loaded list has it at 5, so 5 becomes current.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loaded))
                        return;
                    int j = servicePlaylist.getCurrentIndex();
                    if (j == -1 || !AudioItem.isSame(servicePlaylist.getItem(j), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            j = loaded.indexOf(audioitem);
                            if (j == -1)
                                j = loaded.indexOfUri(audioitem.uri);
                        } else
                        {
                            j = -1;
                        }
                    }
                    if (loaded.isValidIndex(j))
                        loaded.setCurrentIndex(j);
                }
                // The player state is copied so the new list reports the same state as the one it
                // replaces.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * With this list playing, the seek bar is enabled, sized to the track's duration and moved to
     * the current position, and polling starts while playing. The title is taken from the service
     * only when no title view was found yet or the title reads no_track. Otherwise the whole bar
     * resets to the no-track state. Dragging seeks only while this list is the service's.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isPlayingOwnPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    int i = audioService.getCurrentPosition();
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingOwnPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * Before asking the manager to expand, a list with only this screen's name, modes and owner
     * class is set as the manager's current playlist; the request then carries the four resource
     * arrays and the file to save to afterwards. The result arrives as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING, and the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio421029_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio421029/playlist_851866_704511_421029";
        builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio421029_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILES_RES_ID", R.array.Audio421029_track_files);
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio421029_track_titles);
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio421029_track_descriptions);
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio421029_track_types);
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME", "Audio421029_playlist.json");
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager saves its current playlist, so this list is set there before the request is
     * sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.action.SAVE", null, this, Audio421029_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME", "Audio421029_playlist.json");
        Audio421029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The argument is passed as MAX_AGE_MILLISECS; onCreate passes 0 while track info is being
     * restored.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.action.LOAD", null, this, Audio421029_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME", "Audio421029_playlist.json");
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Before the menu exists there is no refresh item to animate, so the request is kept in
     * startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else
        {
            startProgressPending = true;
        }
    }

    /**
     * Also clears a request that was still waiting for the menu.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when playing is true and the
     * service plays this list.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause;
        if (playing && isPlayingOwnPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio421029_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The music controls are inflated from the ViewStub before the buttons are looked up and
     * wired. Saved state is restored next, then the autoplay row from the intent. If the manager
     * is idle, an expandable list is loaded from its saved file and a plain one is built from the
     * resource arrays at once; if it is busy, the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio421029_activity_title);
        ViewStub viewstub = findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set on the inflated layout's own root.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout is expected to contain the recycler view; it is used without a null check
        // here and in the handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);
        if (accentColor == -1)
            accentColor = ThemeColors.resolve(this);
        boolean restoringTrackInfo;
        // It becomes true when the info dialog was showing or a track-info fetch was pending.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio421029_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio421029_track_types, R.array.Audio421029_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // An open or pending track info passes 0 as the maximum age instead of the usual
                // value.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio421029/playlist_851866_704511_421029";
                Playlist.PlaylistBuilder builder1 = builder.fromResources(this, R.array.Audio421029_track_files, R.array.Audio421029_track_titles, R.array.Audio421029_track_descriptions, R.array.Audio421029_track_types);
                builder1.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder1.shuffleMode = getShuffleMode();
                builder1.repeatMode = getRepeatMode();
                builder1.ownerClass = getClass().getName();
                playlist = builder1.build();
                updatePlaylistView();
            }
        } else
        {
            // After recreation the flags come from the bundle; on a fresh start they are computed
            // from the resource arrays. The spinner is shown only while the manager is expanding.
            if (bundle == null)
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio421029_track_types, R.array.Audio421029_track_files);
            if (Audio421029_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        applyToolbarColors(-1);
    }

    /**
     * An argument of -1 derives the main tint from the toolbar theme; any other value is used as
     * the main tint. The accent tint is then derived from the theme and the main tint, and both
     * are applied to the controls, the texts and the mode indicators.
     */
    private void applyToolbarColors(int i)
    {
        if (i == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeId));
        } else
        {
            toolbarColor = i;
        }
        toolbarAccentColor = toolbarColor;
        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0)
            toolbarAccentColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemeColor(this, themeId), toolbarColor);
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textview = findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(toolbarColor);
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(toolbarColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.prev);
        if (imageview2 != null)
            imageview2.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView)findViewById(R.id.next);
        if (imageview3 != null)
            imageview3.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview4 = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageview4 != null)
            imageview4.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview5 = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview5 != null)
            imageview5.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(toolbarColor);
    }

    /**
     * The first colour, unless -1, becomes the background of the control bar. The second goes to
     * applyToolbarColors, where -1 again means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            toolbarSwatchColor = i;
            LinearLayout linearlayout = findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(j);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player with a START intent for player type 0, unless already bound or requested.
     * Each receiver is registered only when its field is null, so repeated onStart calls do not
     * register twice. updateControls runs last, after the receivers are in place.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev704511.app851866.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704511.app851866.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev704511.app851866.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev704511.app851866.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev704511.app851866.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev704511.app851866.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev704511.app851866.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev704511.app851866.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev704511.app851866.SetRingtoneService.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        // The cache service is bound like the audio service; its broadcasts keep the rows current.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev704511.app851866.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (cacheReceiver == null)
        {
            IntentFilter intentfilter3 = new IntentFilter("com.mivorio.dev704511.app851866.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter3.addAction("com.mivorio.dev704511.app851866.AudioCache.broadcast.LOADED");
            intentfilter3.addAction("com.mivorio.dev704511.app851866.AudioCache.broadcast.DOWNLOADED");
            intentfilter3.addAction("com.mivorio.dev704511.app851866.AudioCache.broadcast.DELETED");
            intentfilter3.addAction("com.mivorio.dev704511.app851866.AudioCache.broadcast.ERROR");
            intentfilter3.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentfilter3);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev704511.app851866.Audio421029.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        updateControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so updatePlaylistView can scroll back to it
     * later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        activityInBackground = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    /**
     * Returning to an expandable list refreshes it: a list left EXPANDED is expanded again, and a
     * SAVED one is reloaded within the usual age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playliststatus = Audio421029_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the sync
     * task, unbinds both services, unregisters every receiver and clears the cached views. onStart
     * rebinds and re-registers everything.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio421029_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels a lookup still running, so its callbacks do not work on a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks the activity as being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityInBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Saves the track info texts, the pending item, the dialog flag and the menu flags under the
     * keys onCreate reads. The scroll offset is taken from the live view only while the info
     * dialog is open; otherwise it is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }
}

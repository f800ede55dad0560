/*
 * Runs playlist work on a background worker: it loads a playlist from a file, expands the current
 * playlist with tracks taken from string-array resources, and saves it, each step requested by an
 * intent action. Results go out as local broadcasts (loaded, not loaded, expanded, saved or error)
 * that carry the filename, playlist id or status name. A static field holds the current playlist
 * for every action: a successful load or expand replaces it, and save writes it out. Each status
 * change is also stored in private shared preferences, so other components can poll it through the
 * static query methods. A CANCEL intent is caught on arrival and flags the file store and builder
 * the worker is using.
 */
package com.mivorio.dev704511.app851866;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio421000_PlaylistManager
extends IntentService
{
    /**
     * Static, so it outlives any one service instance within the process. EXPAND and SAVE read it,
     * and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * The file store of the current load or save. It is volatile because onStartCommand and
     * onDestroy set its mode from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile fileStore;
    /**
     * The builder for the current or most recent EXPAND. The main thread cancels it through
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent, which also stops the service. LOAD and EXPAND check it after
     * their work is done.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * An in-memory copy of the status, kept in step with preferences by setStatus. Broadcasts
     * report it through name().
     */
    private volatile PlaylistStatus status;

    public Audio421000_PlaylistManager()
    {
        super("Audio421000_PlaylistManager");
        // Starts as UNKNOWN. Only setStatus writes a value to preferences, so getStatus can differ
        // until the first change.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio421000_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio421000_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every result path sends through it.
        // onCreate runs before the first onHandleIntent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A read or write in progress is flagged cancelled, except while the status is SAVING. A
        // save that is underway is therefore left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null) && ((this.fileStore.isReading()) || (this.fileStore.isWriting()))) {
            this.fileStore.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
        }
        // The builder is cancelled only while it is pending or running. A finished builder is left
        // alone.
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    // CANCEL is handled here so it takes effect while another intent is still being processed
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued. The CANCEL intent still goes
        // to super, so it is later handled as a no-op in onHandleIntent. stopSelf leads on to
        // onDestroy.
        if ((intent != null) && (("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.action.CANCEL".equals(intent.getAction())))) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME");
                // Defaults to one day; createLoadIntent passes 0, which turns the
                // age check off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING. The error
                // broadcast adds a FILENAME extra only when the name is non-null.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status for every outcome except cancellation, and returns
                // null on each failure.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a loaded result. The builder check also covers a builder
                // left over from an earlier EXPAND in this service instance.
                if ((this.cancelled) || ((this.fileStore != null) && (this.fileStore.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the loaded playlist replaces the shared current playlist before
                // listeners hear about it.
                if (playlist != null)
                {
                    Audio421000_PlaylistManager.currentPlaylist = playlist;
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME", filename);
                    bcastIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(bcastIntent);
                    return;
                }
                // With no cancellation, a null result leaves the status as STALE, NOT_FOUND or
                // ERROR_LOADING from loadPlaylist, and that name is what receivers get.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.STATUS", this.status.name());
                bcastIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(bcastIntent);
                return;
            }
            
            if ("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist serves as the template: its id and name carry over into the
                // expanded playlist.
                Playlist playlist = Audio421000_PlaylistManager.currentPlaylist;
                if (playlist != null)
                {
                    String templatePlaylistId = playlist.id;
                    boolean saveAfter = false;
                    Playlist expanded = null;
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs both the flag and a non-empty filename. A null
                    // filename gets past this check, but savePlaylist then reports ERROR_SAVING.
                    saveAfter = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that arrived before building starts skips the resource work
                    // entirely.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder is kept in a field so that a CANCEL or onDestroy on the
                            // main thread can reach it during addTracks and build.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null)
                            {
                                // The four arrays are passed to addTracks in this order: files,
                                // titles, descriptions, track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesStr = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the template, so the expanded playlist
                                // keeps its description, author, artwork, category and owner
                                // class.
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                this.expander.category = playlist.category;
                                this.expander.ownerClass = playlist.ownerClass;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypesStr).build();
                            }
                        }
                    }
                    // A cancel during the build reports CANCELLED_EXPANDING with the template id,
                    // even if build returned a playlist. That result is then thrown away.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                        return;
                    }
                    if (expanded != null)
                    {
                        // EXPANDED is set before AudioService is notified and the broadcast goes
                        // out. With saveAfter, the status then moves on through SAVING to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, not the template.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Audio421000_PlaylistManager.currentPlaylist = expanded;
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(bcastIntent);
                        }
                        if (saveAfter)
                        {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    }
                    else
                    {
                        // build returning null counts as an expansion error tied to the template
                        // id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                    return;
                }
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            if ("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes whatever playlist is current. A null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio421000_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME"));
                return;
            }
            
            // CANCEL has already taken effect in onStartCommand, so here it only has to leave the
            // queue.
            if ("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
            return;
        }
    }

    /**
     * Returns the playlist, or null after setting a failure status. The one exception is
     * cancellation, which leaves the status as LOADING for the caller to detect through
     * isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        this.fileStore = new Playlist.PlaylistFile();
        if (this.fileStore != null) {
            try
            {
                // The time is taken before the read, so age is measured from when the request
                // started, not from when the file finished loading.
                long nowTime = System.currentTimeMillis();
                this.fileStore.load(this, filename);
                // A cancelled read returns without changing the status, and only a failed read
                // records ERROR_LOADING.
                if ((this.fileStore.isCancelled()) || (this.fileStore.isFailed())) {
                    if (this.fileStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with the one-day default of 86,400,000 ms and a file stamped 90,000,000
                // ms ago, the age is over the limit, so the result is STALE. A timestamp in the
                // future gives a negative age, which is also STALE. A maxAgeMillis of 0 or less
                // skips the check.
                long ageMillis = nowTime - fileStore.timestamp;
                if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is notified before the caller stores the playlist
                // as current.
                Playlist playlist = this.fileStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Saves the playlist and broadcasts success. Otherwise it sets ERROR_SAVING and broadcasts an
     * error with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces the field, so a CANCEL from onStartCommand can flag it.
            // onDestroy leaves it alone because the status is SAVING.
            this.fileStore = new Playlist.PlaylistFile(playlist);
            if (this.fileStore == null) {
                return;
            }
            try
            {
                this.fileStore.save(this, filename);
                // SAVED is recorded before the broadcast, so a receiver that polls getStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(bcastIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached when the arguments are invalid or the write threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows. Readers in other components then see it when they react.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
        {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // True only while an EXPAND is between its start and its final status.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // Lets callers avoid starting a load while a load or an expansion is in progress.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // Groups SAVING with EXPANDING. Both cover work that is still producing or writing the
        // current playlist.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Builds an explicit LOAD intent aimed at this service. The caller still has to start it.
        Intent intent = new Intent("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.action.LOAD", null, context, Audio421000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The STATUS extra is taken from the field when this is called, so callers set the status
     * first. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            bcastIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra("com.mivorio.dev704511.app851866.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(bcastIntent);
    }

    public static String getActionPrefix()
    {
        // Action and broadcast names start with this prefix, but the extra keys use a different
        // one.
        return "com.mivorio.dev704511.app851866.Audio421000.PlaylistManager.";
    }
}

package com.mivorio.dev704511.app851866;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Service that manages the local cache of downloaded audio files: it loads, merges and saves
 * cache maps, starts and tracks downloads and deletions of cached files, and broadcasts the
 * results and status changes locally.
 * Intent actions recognized: ACTION_START, ACTION_SAVE_CACHE, ACTION_LOAD_CACHE, ACTION_SET_ITEM,
 * ACTION_DOWNLOAD and ACTION_DELETE. The service can also be bound.
 */
public class AudioCacheService extends Service implements PlaylistLoadTask {

	private String currentFilename = "";
	private String pendingFilename = "";
    private long lastStatusTime;
    private long lastSavedTime;
    private String loadingFilename;
    private String savingFilename;
    private Set<String> queuedFilenames;
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    private PlaylistLoadTask.StatusListener statusListener;

    /**
     * Broadcast receiver used to listen for broadcasts from FileDownloader, in order to save
     * files to local cache when they are downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(
                    AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME);
            // A download counts as "active" only when it was started for the cache file now in
            // use. Downloads tagged with another cache file are still handled here if this cache
            // has the item. Otherwise they are only passed to the updater below.
            final boolean active = (cacheFilename != null && cacheFilename.equals(currentFilename));
            // This is a plain if rather than part of the else-if chain below. An intent carries a
            // single action, so at most one branch runs.
            if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
                final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromPath != null && fromPath.length() > 0 && (active || cache.hasItem(fromPath))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADING);
                    addQueued(fromPath);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromPath);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
                final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromPath != null && fromPath.length() > 0) {
                    if (active || cache.hasItem(fromPath)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setCached(fromPath, true);
                        cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            final PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // This must be read before the key is removed from the queue below.
                        // Afterwards isQueued would return false, and the download would never be
                        // subtracted from activeDownloads.
                        boolean activeDownload = active || isQueued(fromPath);
                        if (queuedFilenames != null) {
                            queuedFilenames.remove(fromPath);
                            if (queuedFilenames.isEmpty()) {
                                // A null set stands for "nothing queued". addQueued and isQueued
                                // both accept null, so an empty set is never kept.
                                queuedFilenames = null;
                            }
                        }
                        broadcastDownloaded(fromPath, toPath);
                        if (activeDownload) {
                            // The counter is clamped at zero so extra completion broadcasts can't
                            // drive it negative. When the last download ends, unsaved status
                            // changes are persisted and the foreground notification is removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A finished download that belongs to another cache file is written into that
                    // file by AudioCacheUpdater. This also happens when the current cache has the
                    // same item and was updated above.
                    if (!active) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(cacheFilename, fromPath, toPath, intent);
                    }
                }
            } else if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
                final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromPath != null && fromPath.length() > 0 && (active || cache.hasItem(fromPath))) {
                	long progress = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                	long max = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
                	String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                	String filename = "";
                	if (toPath != null) {
                		// Only the last path segment is shown in the notification. For example,
                		// "/files/cache/song.mp3" gives "song.mp3". A backslash is looked for only
                		// when there is no forward slash, and a path with neither is shown whole.
                		int index = toPath.lastIndexOf('/');
                		if (index < 0) {
                			index = toPath.lastIndexOf('\\');
                		}
                		if (index >= 0) {
                			filename = toPath.substring(index + 1);
                		} else {
                			filename = toPath;
                		}
                	}
                	// The notification id matches the one passed to startForeground, so this
                	// updates the foreground notification in place instead of adding a second one.
                	Notification notification = getNotificationBuilder()
							.setContentText(filename)
    				        .setProgress((int)max, (int)progress, false)
    				        .build();
    						notificationManager.notify(R.id.audio_download_notification,
    								notification);
                }
            } else if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromPath != null && fromPath.length() > 0 && (active || cache.hasItem(fromPath))) {
                    cache.setStatus(fromPath, CacheItem.CacheState.CANCELLED);
                    if (active || isQueued(fromPath)) {
                        if (queuedFilenames != null) {
                            queuedFilenames.remove(fromPath);
                            if (queuedFilenames.isEmpty()) {
                                queuedFilenames = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromPath != null && fromPath.length() > 0 && (active || cache.hasItem(fromPath))) {
                    cache.setStatus(fromPath, CacheItem.CacheState.ERROR);
                    String errorMessage =
                            intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra("com.mivorio.dev704511.app851866.extra.FILE", fromPath);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (active || isQueued(fromPath)) {
                        if (queuedFilenames != null) {
                            queuedFilenames.remove(fromPath);
                            if (queuedFilenames.isEmpty()) {
                                queuedFilenames = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver used to listen for broadcasts from AudioCacheSaver, indicating that the
     * cache has been successfully saved or that the saving has failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AudioCacheSaver.BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any file other than the one being saved are ignored. A save that
                // finished after being superseded therefore leaves savingFilename alone.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is recorded so that hasUnsavedChanges stays false until the
                    // next status change.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A load recorded in pendingFilename starts only once the save has ended,
                    // whether it succeeded, was cancelled or failed.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (AudioCacheSaver.BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (AudioCacheSaver.BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver used to listen for broadcasts from AudioCacheLoader, indicating that the
     * cache has been successfully loaded or that loading has failed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AudioCacheLoader.BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // A merge-and-delete load folds the loaded map into the current cache, and
                    // loadingFilename is left untouched. An ordinary load is applied only if its
                    // file is still the current one.
                    if (intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false)) {
                        boolean success = mergeCache(filename);
                        if (success) {
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // migrateData is true, so if the registered map is not the one in use, the
                        // entries gathered in the current cache are merged into it.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastStatusTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev704511.app851866.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (AudioCacheLoader.BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false)) {
                    // Remember the missing file so that it isn't requested for merging again
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if (AudioCacheLoader.BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-and-delete loads are ignored. Only a failed ordinary load for
                // the file being loaded is reported.
                if (!intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver used to listen for broadcasts from AudioCacheUpdater, indicating that the
     * cache has had its status updated or that the updating has failed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AudioCacheUpdater.BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);
                    // The extras handled here come from the original downloader broadcast, which
                    // startUpdater copies into the updater request. An item the current cache holds
                    // has autoplayed already, when FileDownloaderReceiver had its download.
                    if (!hasItem(key) && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // The download completion is broadcast either way. Only keys this service
                    // queued are taken off the queue and counted down.
                    if (isQueued(key)) {
                        if (queuedFilenames != null) {
                            queuedFilenames.remove(key);
                            if (queuedFilenames.isEmpty()) {
                                queuedFilenames = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (AudioCacheUpdater.BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                // Cancellations and errors for keys this service didn't queue change nothing,
                // because they were never counted in activeDownloads.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedFilenames != null) {
                        queuedFilenames.remove(key);
                        if (queuedFilenames.isEmpty()) {
                            queuedFilenames = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (AudioCacheUpdater.BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedFilenames != null) {
                        queuedFilenames.remove(key);
                        if (queuedFilenames.isEmpty()) {
                            queuedFilenames = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Listener for the results of deleting cached files.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String callback, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(callback, path);
                    } else {
                        broadcastErrorWithMessage(callback, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * This cache is replaced in onCreate if it is missing or is the shared EMPTY map. It is also
     * swapped whenever another cache file becomes current.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Records the time of each item status change and broadcasts it.
     */
    private PlaylistLoadTask.StatusListener internalStatusListener =
            new PlaylistLoadTask.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheState status) {
                    // Stamping the change time is what makes hasUnsavedChanges true, so that the
                    // next persistIfChanged writes the cache.
                    lastStatusTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_STATUS_CHANGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra("com.mivorio.dev704511.app851866.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, notifications need their channel to exist before one is posted with
        // NOTIFICATION_CHANNEL_ID. The channel is quiet: low importance, no lights, no vibration,
        // no badge, and hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
		// Create a new cache if there is none yet
        if (cache == null || cache == AudioCacheMap.EMPTY) {
	        cache = new AudioCacheMap(mapListener);
        }
        // Every status change in the cache goes through internalStatusListener. That listener
        // stamps lastStatusTime and rebroadcasts the change.
        cache.statusListener = internalStatusListener;

        // Each receiver is registered only once and is unregistered in onDestroy.
        // LocalBroadcastManager delivers only within this process.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
            filter.addAction(FileDownloader.BROADCAST_PROGRESS);
            filter.addAction(FileDownloader.BROADCAST_CANCELLED);
            filter.addAction(FileDownloader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
            filter.addAction(AudioCacheSaver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheSaver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in progress yet, so an empty name lets the first startSaving proceed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
            filter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
            filter.addAction("com.mivorio.dev704511.app851866.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheUpdater.BROADCAST_SAVED);
            filter.addAction(AudioCacheUpdater.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheUpdater.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)){
            // No operation (initialization occurs in onCreate)
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current cache file. If there is none,
            // the name stays empty and startSaving does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the cache is saved only when a status change is
            // newer than the last save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // No operation
        } else if (action.equals(ACTION_DOWNLOAD)) {
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                        intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                        intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                        intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Persists the current cache in the background, if it has unsaved changes.
     */
    private void persistIfChanged() {
        // Changes are always written to the current cache file. With no current file, startSaving
        // does nothing.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves the current cache to the specified file, in the background.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Start persisting the cache in the background, if there is an actual filename to which the
     * cache can be saved, and if that file isn't already being saved.
     * @param filename the filename to which the map is to be saved
     * @param map the cache map to save
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // A request for the file already being saved is dropped. The flag is cleared when the
            // saver reports saved, cancelled or error.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The saver is given only the filename. The map must therefore be registered under
                // that name before the saver starts.
                registerCacheMap(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Start loading a cache in the background.
     * @param filename the filename from which the cache map is to be loaded.
     */
    void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            // Repeat requests for the file already being loaded are ignored until the loader
            // reports back.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Add the specified cache map into the static map of known maps
     * @param filename the filename for which the cache map is to be registered, or removed if the
     *                 registered map is null.
     * @param map the cache map to add
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // The registry is static and shared by every instance in the process. A null map removes
        // the entry, and an empty filename is ignored.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Get cache map with the specified file name, if registered.
     * @param filename the filename of the map to retrieve
     * @return the cache, if already registered, or null if not.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Starts loading the specified cache file so that it is merged into the current cache and
     * then deleted, unless it is the current file or was already found missing.
     * @param filename the filename of the cache to merge
     */
    public void requestLoad(String filename) {
        // A file recorded as not found under "notfound_" + filename is never requested again.
        // Neither is the current file, since merging it into itself would do nothing.
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences =
                        getSharedPreferences(AudioCacheService.class.getSimpleName(),
                        Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    isNotFound =
                            sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // With MERGE_AND_DELETE, a successful load is merged by mergeCache, which then
                // deletes the file and marks it not found.
                intent.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Change the current cache
     * @param filename the filename of the cache to make current
     * @param migrateData true if data should be migrated from the cache currently used to the new one
     */
    private void setCurrentFile(String filename, boolean migrateData) {
        AudioCacheMap map = getCacheMap(filename);
        // No map is registered for the file yet. An empty map (the map in use, when migrating)
        // becomes current right away, and the file is loaded into the registry in the background.
        if (map == null) {
            if (!migrateData || cache == null) cache = new AudioCacheMap(mapListener);
            cache.statusListener = internalStatusListener;
            registerCacheMap(filename, cache);
            startLoading(filename);
        } else {    // Have a registered cache for the specified file
            map.deleteListener = mapListener;
            map.statusListener = internalStatusListener;
            // The merge runs only when asked for and only if the two maps are different objects,
            // so a map is never merged into itself.
            if (migrateData && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * Switch to the cache of the specified file. If a different file is current, its cache is
     * saved first; if no file is current, the current data is migrated to the new cache.
     * @param filename the filename of the cache to switch to
     */
    public void switchCache(String filename) {
        if (filename.length() > 0) {
            // The order matters here. The old map is registered and saved under its own name
            // before setCurrentFile replaces cache. Otherwise its unsaved entries would be lost.
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no current file, there is nowhere to save the data in use. It is migrated
                // into the new cache instead.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Returns true if the cache state has changed since it was last persisted.
     */
    private boolean hasUnsavedChanges() {
        // Both values are millisecond timestamps. For example, a status change at 5000 and a save
        // at 4000 give true. A save at 6000 gives false until the next change.
        return lastStatusTime > lastSavedTime;
    }

    /**
     * Add the specified fromPath to the set of keys that are queued or being downloaded.
     * @param fromPath the key being queued
     */
    private void addQueued(String fromPath) {
        if (queuedFilenames == null) {
            queuedFilenames = new ArraySet<>();
        }
        queuedFilenames.add(fromPath);
    }

    /**
     * Return true if the specified filename is in the "queued" state.
     * @param filename the key ("fromPath") of the file being checked
     * @return true if the file is currently queued or downloading for the cache, false if not.
     */
    boolean isQueued(String filename) {
        return queuedFilenames != null && filename != null && queuedFilenames.contains(filename);
    }

    /**
     * Start downloading the resource at the specified URI into the cache that is used for
     * persistence. If in cache, will complete immediately.
     * @param fromPath the URI to download
     * @return true if the download was started (or was already queued), or false if not.
     */
    public boolean downloadUrl(String fromPath) {
        return startDownload(fromPath, false, false, null);
    }

    /**
     * Get the builder for the foreground download notification
     * @return the notification builder, created on first use
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Start downloading the resource at the specified URI into the cache that is used for
     * persistence. If in cache (and "overwrite" is false) will complete immediately.
     * @param fromPath the URI to download
     * @param overwrite if true, downloads even if the file is already cached.
     * @param autoplay if true, the autoplay intent is sent once the download completes
     * @param autoplayIntent if non-null, the intent to send after the download is complete
     * @return true if the download was started (or was already queued or cached), or false if not.
     */
    public boolean startDownload(String fromPath, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // A key that is already queued is not counted or started a second time.
        if (isQueued(fromPath)) {
            return true;
        }
        if (cache != null && fromPath != null && fromPath.length() > 0) {
            final String localPath;
            // The cached shortcut applies only if the local file still exists. If the flag is set
            // but the file is gone, the item is downloaded again.
            if (!overwrite && cache.isCached(fromPath)) {
                localPath = cache.getLocalPath(fromPath);
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    cache.setStatus(fromPath, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra(EXTRA_FROM_URI, fromPath);
                    cachedIntent.putExtra(EXTRA_TO_PATH, localPath);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            // With no network, nothing is queued and false is returned. The item's status is left
            // unchanged.
            if (NetworkState.isAvailable()) {
                cache.setStatus(fromPath, CacheItem.CacheState.QUEUED);
                File localFolder = new File(cache.getCacheFolder());
                // The cache folder may not exist yet, and the downloader writes into it.
                localFolder.mkdirs();
                String localFilename = cache.createLocalFilename(fromPath);
                cache.setLocalFilename(fromPath, localFilename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromPath);
                intent.putExtra(EXTRA_TO_PATH, cache.getLocalPath(fromPath));
                intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The download is tagged with the current cache file. The receiver compares this
                // tag to decide whether a later broadcast is active.
                intent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses of type text/html are refused, so they are not stored as audio.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised and the service goes into the foreground when a download starts.
                // Each download that finishes, is cancelled or fails lowers the count again in the
                // receivers.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addQueued(fromPath);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancel download of the specified URI, if it is queued or downloading
     * @param filename the URI to cancel
     */
    public void cancelDownload(String filename) {
        if (cache != null && filename != null && filename.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(filename);
            // Only queued or downloading items are cancelled. The outcome comes back as a
            // FileDownloader CANCELLED broadcast.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, filename);
                intent.putExtra(FileDownloader.EXTRA_TIMESTAMP,
                        System.currentTimeMillis());
                intent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Delete the cache file at the specified filename, if cached.
     * Result of operation broadcast on intent only if the file exists.
     * @param filename the filename to delete from cache
     * @return true if the specified filename was cached, false otherwise
     */
    public boolean deleteCache(final String filename) {
        // Nothing is deleted while the network is unavailable, and false is returned.
        if (cache != null && filename != null && filename.length() > 0 &&
                NetworkState.isAvailable()) {
            if (cache.isCached(filename)) {
                final String path = cache.getLocalPath(filename);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // The deletion runs in the background, so true is returned before it
                    // completes. The result is reported through the deleted or error broadcast.
                    if (file.exists()) {
                        DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Listener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cache.setCached(filename, false);
                                    cache.setStatus(filename, CacheItem.CacheState.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorWithMessage(filename,
                                            getString(R.string.unable_to_delete_file, path));

                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        cache.setCached(filename, false);
                        cache.setStatus(filename, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * After onDestroy cache is null, so this and the accessors below return defaults instead of
     * throwing.
     */
    public CacheItem getItem(String filename) {
        if (cache != null) {
            return cache.getItem(filename);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String filename) {
        if (cache != null) {
            return cache.hasItem(filename);
        }
        return false;
    }

    public boolean containsItem(String filename) {
        if (cache != null) {
            return cache.isCached(filename);
        }
        return false;
    }

    public void setItemFlag(String filename, boolean toCache) {
        if (cache != null) {
            cache.setCached(filename, toCache);
        }
    }

    public void setItemProgress(String filename, int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    public void setItemStatus(String filename, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    public String getCachedPath(String filename) {
        if (cache != null) {
            return cache.getLocalPath(filename);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    void broadcastDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704511.app851866.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorWithMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra("com.mivorio.dev704511.app851866.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // savingFilename is cleared before the final persistIfChanged below. That way a save
        // already marked in progress for the current file can't cause the last save to be skipped.
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save any unsaved changes
        persistIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

    boolean mergeCache(String filename) {
        // Only a registered map for a file other than the current one can be merged. Otherwise
        // false is returned and nothing is deleted.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = mapListener;
                    map.statusListener = internalStatusListener;
                    if (map != cache) {
                        if (cache != null) {
                            // The current cache is merged into the loaded map. That map then
                            // becomes current and is registered under the current filename.
                            map.merge(cache);
                        }
                    }
                    cache = map;
                    registerCacheMap(currentFilename, cache);
                }
                // The merged file is deleted, marked not found and dropped from the registry, so
                // requestLoad won't load it again.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Listener() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    });
                    deleteTask.execute(path);
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is stored in the same preferences file that requestLoad reads. apply writes it
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor =
                        sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheUpdater to record the downloaded file in the specified cache file.
     * @param cacheFilename the filename to which the cache is saved
     * @param key the file (or equivalent) to be updated
     * @param path the file, within the cache, to which the file was saved
     * @param originalIntent the original intent whose extras are copied
     */
    void startUpdater(String cacheFilename, String key, String path, Intent originalIntent) {
        // Nothing is started unless the cache filename, key and path are all non-empty.
        if (cacheFilename != null && !cacheFilename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent =
                            new Intent("com.mivorio.dev704511.app851866.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                    // All extras of the downloader broadcast are copied, including any autoplay
                    // flag and intent. The explicit cache filename, key and path are put after
                    // them and override any copied values.
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                    intent.putExtra(AudioCacheUpdater.EXTRA_KEY, key);
                    intent.putExtra(AudioCacheUpdater.EXTRA_PATH, path);
                    // startForegroundService is needed because this may run while the app is in
                    // the background on API 26 and later.
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }


    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Intent action used to start the caching service
     */
    private static final String ACTION_START = "com.mivorio.dev704511.app851866.AudioCache.action.START";

    /**
     * Intent action used to save the file cache
     */
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev704511.app851866.AudioCache.action.SAVE_CACHE";

    /**
     * Intent action used to load the file cache
     */
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev704511.app851866.AudioCache.action.LOAD_CACHE";

    /**
     * Intent action that is accepted but ignored
     */
    private static final String ACTION_SET_ITEM = "com.mivorio.dev704511.app851866.AudioCache.action.SET_ITEM";

    /**
     * Intent action used to download a local cache file
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev704511.app851866.AudioCache.action.DOWNLOAD";

    /**
     * Intent action used to request deletion of the specified cached file
     */
    private static final String ACTION_DELETE = "com.mivorio.dev704511.app851866.AudioCache.action.DELETE";

    /**
     * If present in ACTION_SAVE_CACHE, the cache map is only saved if there's been a change.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.mivorio.dev704511.app851866.extra.ONLY_IF_CHANGED";

    /**
     * The filename of the cache file to persist or load, used by ACTION_SAVE_CACHE and
     * ACTION_LOAD_CACHE.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev704511.app851866.extra.FILENAME";

    /**
     * The full text of an error message, if present in an intent broadcast by AudioCacheService
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev704511.app851866.extra.ERROR_MESSAGE";

    /**
     * The status of the specified file, as broadcast by AudioCacheService
     */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.mivorio.dev704511.app851866.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * The value is the name() of a CacheItem.CacheState, sent with BROADCAST_STATUS_CHANGE.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev704511.app851866.extra.STATUS";

    /**
     * Broadcasted on cache load completion
     */
    public static final String BROADCAST_LOADED =
            "com.mivorio.dev704511.app851866.AudioCache.broadcast.LOADED";

    /**
     * Broadcasted on cache load or save canceled
     */
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev704511.app851866.AudioCache.broadcast.CANCELLED";

    /**
     * Broadcasted on cache file deletion
     */
    public static final String BROADCAST_DELETED =
            "com.mivorio.dev704511.app851866.AudioCache.broadcast.DELETED";

    /**
     * Broadcasted on cache save completion
     */
    public static final String BROADCAST_SAVED =
            "com.mivorio.dev704511.app851866.AudioCache.broadcast.SAVED";

    /**
     * Broadcasted on cache error
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev704511.app851866.AudioCache.broadcast.ERROR";

    /**
     * Broadcasted when starting a download to a specified local file
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev704511.app851866.AudioCache.broadcast.DOWNLOADING";

    /**
     * Broadcasted when completing a download to a specified local file
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev704511.app851866.AudioCache.broadcast.DOWNLOADED";

    /**
     * Broadcasted when file "FROM_URI" asked to be downloaded, but is already in cache
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.mivorio.dev704511.app851866.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * The address from which the file is being cached or downloaded, if present in an intent
     * used by AudioCacheService
     */
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev704511.app851866.extra.FROM_URI";

    /**
     * The local path to which the file was downloaded, if present in an intent used by
     * AudioCacheService
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev704511.app851866.extra.TO_PATH";

    /**
     * If present for ACTION_DOWNLOAD, overwrite local file if already present
     */
    public static final String EXTRA_OVERWRITE= "com.mivorio.dev704511.app851866.extra.OVERWRITE";

    /**
     * If present for ACTION_DOWNLOAD, indicates that the autoplay intent is to be sent once
     * the download completes.
     */
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev704511.app851866.extra.AUTOPLAY";

    /**
     * If present for ACTION_DOWNLOAD, specifies the intent to fire if triggering autoplay
     */
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev704511.app851866.extra.AUTOPLAY_INTENT";

}

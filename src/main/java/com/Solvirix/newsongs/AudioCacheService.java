/*
 * Keeps an in-memory audio cache map for one current cache file, starts downloads, loads and saves
 * through other services, and reports each change as a local broadcast. Download requests go to
 * FileDownloader, and its broadcasts return to FileDownloaderReceiver. That receiver updates the
 * current map, the pending key set and the active download count, and hands items that belong to
 * another cache file to AudioCacheUpdater. Saves and loads go to AudioCacheSaver and
 * AudioCacheLoader by file name, and maps are exchanged through the static caches registry;
 * savingFile and loadingFile stop duplicate requests for the same file. The change and save
 * timestamps decide whether a save is started when the download count drains or the service is
 * destroyed, and the receivers exist only between onCreate and onDestroy.
 */
package com.Solvirix.newsongs;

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
import android.os.Build;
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

/**
 * A service that downloads audio files, keeps their statuses in a cache map,
 * deletes cached files and broadcasts the changes locally.
 */

public class AudioCacheService extends Service implements AudioCacheOperations {

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so none of
     * them leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Is told about item status changes after they have been broadcast.
     */
    private AudioCacheOperations.StatusListener listener;
    /**
     * Registered cache maps, by file name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Receives broadcasts from the FileDownloader service.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each receiver field is non-null only while that receiver is registered: onCreate registers
     * it only when null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A set of this cache's keys which have had
     * download requests put in but not returned yet.
     */
    private Set<String> pendingDownloads;

    /**
     * Obtained in onCreate; used to create the channel and to post progress updates under the same
     * id as the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused, so each progress update only changes
     * the text and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of queued downloads not yet finished. It goes up in download() and down on each
     * finish path, and it is clamped at zero. Reaching zero triggers saveIfChanged and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * The time when the cache map was last changed, based on the system clock; if later
     * than the last save time, then the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * The time when the last save answered by the saver was started, based on the system clock.
     */
    private long lastSaveTime;
    /**
     * The time when the save of savingFile was started, based on the system clock.
     */
    private long saveStartTime;
    /**
     * The name of a cache file to load once the current save has finished;
     * is blank if none.
     */
    private String pendingLoadFile = "";
    /**
     * The file for which the cache map is being saved;
     * is blank if none.
     */
    private String savingFile;
    /**
     * The file for which the cache map is being loaded;
     * is blank if none.
     */
    private String loadingFile;

    /**
     * The file name of the current cache map.
     */
    String currentFile = "";

    /**
     * Broadcasts the results of file deletions made by the map.
     */
    private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
        // Fired when the map itself deletes an entry's file. A true result becomes a DELETED
        // broadcast carrying the file name; a false result becomes an ERROR broadcast with a
        // message built from the file name.
        @Override
        public void onDeleted(String key, String filename, boolean result) {
            if (result) {
                broadcastDeleted(key, filename);
            } else {
                broadcastFailure(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * The current cache map.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * Broadcasts item status changes and passes them on to the listener.
     */
    private StatusListener itemListener = new StatusListener() {
        // Runs for each status change in the current map.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Stamping the change time is what makes hasChanged true, so the next saveIfChanged
            // writes the map.
            lastChangeTime = System.currentTimeMillis();
            // The status travels as the enum constant's name, so receivers must map it back with
            // CacheState.valueOf.
            localBroadcastManager
                    .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.STATUS_CHANGE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.example.newsongs.extra.STATUS", status.name())
                            .putExtra("com.example.newsongs.extra.FILE", key));
            // The in-process listener is told only after the broadcast has been sent.
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind; clients reach the service
        // through it.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration, so download progress stays
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared empty map is replaced with a fresh one, so the status listener set on the
        // next line is never attached to AudioCacheMap.EMPTY_MAP.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY_MAP)) {
            currentMap = new AudioCacheMap(mapListener);
        }
        // Attaching the status listener here means changes to the initial map are timestamped and
        // broadcast.
        currentMap.statusListener = itemListener;
        // receiver for messages from the FileDownloader
        if (downloaderReceiver == null) {
            // The category added below must match the category on the sender's intents, or
            // LocalBroadcastManager will not deliver them.
            filter = new IntentFilter("com.example.newsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.newsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.newsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.newsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.newsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.example.newsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.newsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.newsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // savingFile has no initializer, so it gets its blank starting value here, together
            // with the receiver that clears it.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.example.newsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.newsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.newsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Like savingFile, loadingFile is given its blank starting value along with the
            // receiver that resets it.
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.example.newsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.newsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receives the outcome of items recorded in a cache file other than the current one.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * This receives messages broadcast from the AudioCacheLoader service; when a load
     * succeeds, the loaded map becomes the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Set to true only when a registered map was found and merged; it decides whether
            // LOADED is broadcast.
            boolean result;
            String action = intent.getAction();
            String filename;
            if ("com.example.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                result = false;
                if ((filename != null) && (filename.length() > 0)) {
                    // In merge-and-delete mode the loaded file is absorbed into the current cache,
                    // not opened as a cache of its own.
                    if (intent.getBooleanExtra("com.example.newsongs.extra.MERGE_AND_DELETE", false)) {
                        /*
                         * If this cache's current file is different, merge the current map
                         * into the loaded one and make that the current map.
                         */
                        if (!filename.equals(currentFile)) {
                            // The loaded map is taken from the static registry by the loaded
                            // file's name. If nothing is registered there, nothing is merged and
                            // no LOADED broadcast is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // The loaded map is about to become the current map, so it needs
                                // this service's listeners for deletions and status changes.
                                map.entryListener = mapListener;
                                map.statusListener = itemListener;
                                if ((map != currentMap) && (currentMap != null)) {
                                    // The current entries are merged into the loaded map. For
                                    // example, with currentFile "a" and a loaded "b", map b
                                    // receives a's entries, becomes the current map, and is
                                    // registered under "a" on the next lines.
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                // The merged map is registered under the current file name, not
                                // the loaded one, so later saves of currentFile write the combined
                                // contents.
                                registerMap(currentFile, currentMap);
                                result = true;
                                // delete the loaded file from storage
                                File file = getFileStreamPath(filename);
                                // The absolute path is captured before the exists check so the
                                // background delete task receives a full path.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The on-disk copy of the merged file is removed in the
                                    // background; the callback takes no action on the result.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Records in SharedPreferences that this file is gone, so
                                // wasNotFound reports true for it from now on.
                                markNotFound(AudioCacheService.this, filename);
                                // the loaded map is no longer registered under its own file name
                                if (caches != null) {
                                    // Dropping the old name from the registry means a later
                                    // getCacheMap for it returns null.
                                    caches.remove(filename);
                                }
                            }
                        }
                        if (result) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // a plain load of the current file: take over the loaded map
                        setCurrentFile(filename, true);
                        // A queued load of the same file is no longer needed once this one has
                        // finished.
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFile lets a later request for this file start a new
                        // load.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // a plain load of another file: its map stays registered under its name
                        loadingFile = "";
                    }
                }
            } else if ("com.example.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                // Answers for any file other than the one being loaded are ignored.
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.newsongs.extra.MERGE_AND_DELETE", false)) {
                    // remember in the SharedPreferences that the file was not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped silently; only an error for the
                // file being loaded in plain mode is reported.
                if (!intent.getBooleanExtra("com.example.newsongs.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * This receives messages broadcast from the AudioCacheSaver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.example.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                // Answers for any file other than the one last sent to the saver are ignored.
                // Starting a save of a different file overwrites savingFile, so an earlier file's
                // answer is then dropped.
                if ((filename != null) && filename.equals(savingFile)) {
                    // The save's start time is used, not the current time, so changes made while
                    // the save ran still count as unsaved. For example, a save started at 4000, a
                    // change at 4500 and SAVED at 5000 leave lastSaveTime 4000, which is below
                    // 4500, so hasChanged stays true.
                    lastSaveTime = saveStartTime;
                    localBroadcastManager
                            .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.example.newsongs.extra.FILENAME", filename));
                    // Freeing savingFile before the queued load starts lets a later save of the
                    // same file go ahead.
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        // A load that was waiting for this save starts now, on success, cancel or
                        // error alike. loadCache also clears pendingLoadFile when the name
                        // matches, and the next line clears it again regardless.
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.example.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                // changed and the next saveIfChanged retries.
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.example.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
                // As with a cancel, a failed save keeps the map marked as changed.
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * This receives broadcasts from the AudioCacheUpdater about items
     * whose download has been recorded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.example.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.example.newsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.newsongs.extra.PATH");
                    // The updater passes back the original download extras, so an autoplay request
                    // made for another cache is carried out here once the item has been recorded.
                    if (intent.getBooleanExtra("com.example.newsongs.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent
                                .getParcelableExtra("com.example.newsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A PendingIntent whose owner has cancelled it throws
                                // CanceledException; that case is skipped and playback is not
                                // started.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a key this service counted changes the pending set and the download
                    // count; other keys are still reported as downloaded.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // The set is dropped when empty, so a null pendingDownloads means
                            // nothing is pending, which isPending and addPending both rely on.
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // The download count falls by one. If it reaches zero, the clamp, the
                        // changed-map save and the foreground exit all follow.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.newsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled or failed record changes only the bookkeeping; unlike SAVED, no
                    // broadcast is sent.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.newsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This receives messages from the FileDownloader service, updates the current
     * map and relays them to local listeners.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            /*
             * Events for the current cache file are always handled; events for other
             * cache files only if the current map has an entry for the key.
             */
            boolean sameCache = false;
            String cacheFilename = intent.getStringExtra("com.example.newsongs.extra.AUDIO_CACHE_FILENAME");
            // currentFile is compared at the moment the event arrives, so a download queued before
            // a switch of the current file counts as belonging to the other cache.
            if ((cacheFilename != null) && cacheFilename.equals(currentFile)) {
                sameCache = true;
            }
            if ("com.example.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                // A key is accepted when the event names the current cache file, or when the
                // current map already holds an entry for that key.
                if ((key != null) && (key.length() > 0) && (sameCache || currentMap.hasEntry(key))) {
                    String filename = intent.getStringExtra("com.example.newsongs.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // The key goes into a set, so a repeated DOWNLOADING event for the same key
                    // does not add it twice.
                    addPending(key);
                    localBroadcastManager
                            .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.DOWNLOADING")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.example.newsongs.extra.FROM_URI", key)
                                    .putExtra("com.example.newsongs.extra.TO_PATH", filename));
                }
            }
            // This is a new if, not an else-if; the chains cannot overlap because an intent has
            // only one action.
            if ("com.example.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (sameCache || currentMap.hasEntry(key)) {
                        String filename = intent.getStringExtra("com.example.newsongs.extra.TO_PATH");
                        // The flag is set before the status so that listeners reacting to
                        // DOWNLOADED already see the item flagged.
                        currentMap.setFlag(key, true);
                        currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // For another cache file the updater's answer plays and reports it.
                        if (sameCache && intent.getBooleanExtra("com.example.newsongs.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent
                                    .getParcelableExtra("com.example.newsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the key is removed from the set. For the current cache
                        // the count is reduced even when the key was not pending, and the clamp at
                        // zero keeps the count from going negative.
                        boolean removePending = (sameCache || isPending(key));
                        // The key is removed from the set whether or not it is counted.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (sameCache) {
                            // Other caches get their DOWNLOADED broadcast from the updater
                            // receiver instead.
                            broadcastDownloaded(key, filename);
                        }
                        if (removePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the current map had the key, so the other cache
                    // file records the download either way.
                    if (!sameCache) {
                        /*
                         * Have the AudioCacheUpdater record this item in the other cache.
                         */
                        String path = intent.getStringExtra("com.example.newsongs.extra.TO_PATH");
                        // The hand-off needs the cache name, the key and the target path all
                        // non-empty; otherwise the download is left unrecorded in the other cache.
                        if ((cacheFilename != null) && !cacheFilename.isEmpty()
                                && (key != null) && !key.isEmpty()
                                && (path != null) && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.example.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, so the autoplay
                            // flag and intent reach the updater and come back to this service in
                            // its SAVED answer.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.example.newsongs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.example.newsongs.extra.KEY", key);
                            updateIntent.putExtra("com.example.newsongs.extra.PATH", path);
                            // Started as a foreground service so it can run while the app is in
                            // the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)
                        && (sameCache || currentMap.hasEntry(key))) {
                    long progress = intent.getLongExtra("com.example.newsongs.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.newsongs.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra("com.example.newsongs.extra.TO_PATH");
                    // show only the file name of the target path
                    if (to == null) {
                        to = "";
                    } else {
                        int lastSlash = to.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = to.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            to = to.substring(lastSlash + 1);
                        }
                    }
                    // The shared builder keeps its title and flags, and only the text and progress
                    // change. A total of 0 is passed through unchanged.
                    Notification notification
                            = getNotificationBuilder()
                            .setContentText(to)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // The same id as startForeground is used, so this updates the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (sameCache || currentMap.hasEntry(key)) {
                        // Unlike DOWNLOADED, a cancel removes the key from the pending set only
                        // when it is counted.
                        currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        boolean removePending = (sameCache || isPending(key));
                        if (removePending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (sameCache || currentMap.hasEntry(key)) {
                        currentMap.setStatus(key, CacheItem.CacheState.ERROR);
                        // The downloader's message is sent in the FILE extra here, whereas
                        // broadcastFailure puts its message in ERROR_MESSAGE and the key in FILE.
                        String message = intent.getStringExtra("com.example.newsongs.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            localBroadcastManager
                                    .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.ERROR")
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.example.newsongs.extra.FILE", message));
                        } else {
                            // With no message, a generic ERROR with a blank FILE is sent.
                            broadcastError();
                        }
                        // The same counting rule as the other finish paths applies: the current
                        // cache or a pending key reduces the count once.
                        boolean removePending = (sameCache || isPending(key));
                        if (removePending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFile before the final saveIfChanged below means a save already in
            // progress for currentFile cannot block that final save.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is gone, so this instance never sees the answer; the save
        // still uses the map registered by startSave.
        saveIfChanged();
        if (currentMap != null) {
            // Detaching the listeners keeps a map that stays in the static registry from calling
            // back into a destroyed service.
            currentMap.statusListener = null;
            currentMap.entryListener = null;
        }
        // After this, the query methods return their empty defaults and download and delete return
        // false.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the work; START and SET_ITEM only make sure the service is running.
        String action = intent.getAction();
        String filename;
        if (action.equals("com.example.newsongs.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.newsongs.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
            // A blank file name falls back to currentFile; if both are blank, startSave does
            // nothing.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless the last change is newer than
            // the last answered save.
            if (!intent.getBooleanExtra("com.example.newsongs.extra.ONLY_IF_CHANGED", false)
                    || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.newsongs.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
            // The same fallback to currentFile applies; loadCache ignores a blank name.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.example.newsongs.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.newsongs.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.newsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.newsongs.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is optional and is forwarded to the downloader only when
            // present.
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.example.newsongs.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.newsongs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
            delete(uri);
        }
        // The service is not restarted after the system kills it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    /**
     * The map has unsaved changes when the last status change is later than the start of the last
     * save answered by the saver. Both times come from the system clock. For example, a change at
     * 5000 and a save started at 4000 means it has changed.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Save the current cache if it has changed since the last save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            // Nothing is saved while currentFile is blank, because startSave rejects a blank name.
            startSave(currentFile, currentMap);
        }
    }

    /**
     * Save the current map under the given file name.
     */
    final void saveCache(String filename) {
        // No change check is made here; the save starts unless the same file is already being
        // saved.
        startSave(filename, currentMap);
    }

    /**
     * Register the map under the file name and start the AudioCacheSaver for it,
     * unless that file is already being saved.
     */
    private void startSave(String filename, AudioCacheMap map) {
        // A blank name or a null map, as after onDestroy, starts nothing and leaves the save
        // timestamps unchanged.
        if ((filename != null) && (filename.length() > 0) && (map != null)) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is placed in the static registry under the target name before the saver
                // is started.
                AudioCacheService.registerMap(filename, map);
                intent.putExtra("com.example.newsongs.extra.FILENAME", filename);
                savingFile = filename;
                // Recorded per request; it becomes lastSaveTime only when the saver reports SAVED
                // for this file.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Request that the cache with the given file name be loaded,
     * unless it is already being loaded.
     */
    final void loadCache(String filename) {
        // A blank name is ignored. A second request for the file already loading is also ignored
        // until the loader answers for it.
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.newsongs.extra.FILENAME", filename);
                loadingFile = filename;
                // Started as a plain service, unlike the saver and the updater.
                startService(intent);
                if (filename.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Set the current cache. If no map is registered for the file, a new one is
     * registered and loaded. If overwriteCurrent is true, the values in the current
     * map are merged into the registered one.
     */
    final void setCurrentFile(String filename, boolean overwriteCurrent) {
        // Looks up the static registry, which may hold a map left by a finished load or an earlier
        // save.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // With no registered map, the current map becomes a fresh empty one at once; entries
            // appear only after the load started next finishes and its LOADED answer is handled.
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            registerMap(filename, currentMap);
            loadCache(filename);
        } else {
            map.entryListener = mapListener;
            map.statusListener = itemListener;
            // Without overwriteCurrent, the current entries are dropped in favour of the
            // registered map.
            if (overwriteCurrent && (currentMap != null) && (map != currentMap)) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFile = filename;
    }

    /**
     * Download the URI unless it is already pending. An existing file is kept and
     * reported as already cached unless overwrite is true. Returns false if nothing
     * could be queued.
     */
    @Override
    public boolean download(final String from, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight reports success without queuing it again or raising the count.
        if (isPending(from)) {
            return true;
        }
        // Returns false when the service has been destroyed or the URI is blank.
        if ((currentMap != null) && (from != null) && (from.length() > 0)) {
            if (!overwrite && currentMap.contains(from)) {
                String filePath = currentMap.getFilePath(from);
                // An entry whose file has gone from disk falls through to a fresh download.
                if (new File(filePath).exists()) {
                    currentMap.setStatus(from, CacheItem.CacheState.READY);
                    localBroadcastManager.sendBroadcast(
                            new Intent("com.example.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.example.newsongs.extra.FROM_URI", from)
                                    .putExtra("com.example.newsongs.extra.TO_PATH", filePath));
                    return true;
                }
            }
            // Without a network, nothing is queued, no status changes, and the method returns
            // false.
            if (NetworkChecker.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count goes up and the service enters the foreground as the download is
                // queued, so the notification is already showing while it waits. Every finish path
                // that finds the key pending takes one back off. An already pending URI returns
                // early above and is not counted twice.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                currentMap.setStatus(from, CacheItem.CacheState.QUEUED);
                // make sure the cache directory exists
                new File(currentMap.getDirectory()).mkdirs();
                String to = currentMap.buildPath(from);
                // The target path is stored in the entry before the request, so getFilePath and
                // the downloader's TO_PATH agree.
                currentMap.setPath(from, to);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.newsongs.extra.FROM_URI", from);
                intent.putExtra("com.example.newsongs.extra.TO_PATH", currentMap.getFilePath(from));
                intent.putExtra("com.example.newsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.newsongs.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the request; the receiver compares it
                // to currentFile to tell current-cache events from others.
                intent.putExtra("com.example.newsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.newsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.newsongs.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                // The downloader is given HTML as an unacceptable type, on top of the audio Accept
                // header.
                intent.putStringArrayListExtra("com.example.newsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The key is added as pending in the same call that starts the downloader.
                addPending(from);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean delete(String key) {
        // Stays false only when the map is missing, the key is blank, there is no network, or the
        // key is not cached. Otherwise true is returned even before the delete has finished.
        boolean result = false;
        if ((currentMap != null) && (key != null) && (key.length() > 0)
                && NetworkChecker.isAvailable() && currentMap.contains(key)) {
            String path = currentMap.getFilePath(key);
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    // The map is captured so the callback updates the map that was current when
                    // the delete was requested, even if the current map changes later.
                    final AudioCacheMap map = currentMap;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // The outcome arrives asynchronously as a DELETED or ERROR broadcast,
                            // not through the return value.
                            if (result) {
                                map.setFlag(key, false);
                                map.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file already gone from disk clears the entry at once, with no DELETED
                    // broadcast.
                    currentMap.setFlag(key, false);
                    currentMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public CacheItem getItem(String key) {
        // These fallbacks are what callers get after onDestroy has set currentMap to null.
        return (currentMap != null) ? currentMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        return (currentMap != null) && currentMap.hasEntry(key);
    }

    @Override
    public boolean isCached(String key) {
        return (currentMap != null) && currentMap.contains(key);
    }

    @Override
    public String getFilePath(String key) {
        return (currentMap != null) ? currentMap.getFilePath(key) : "";
    }

    @Override
    public boolean enqueue(String uri) {
        // A plain enqueue uses no overwrite and no autoplay, so an already cached file is reported
        // through ALREADY_IN_CACHE.
        return download(uri, false, false, null);
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(key, flag);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    @Override
    public void setItemSize(String key, int size) {
        if (currentMap != null) {
            currentMap.setSize(key, size);
        }
    }

    /**
     * Returns the download notification builder, creating it if needed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the one created in onCreate; NotificationCompat ignores it
            // below Android O.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Add the key to the set of keys pending download.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            // Created on first use; callers set it back to null when it empties.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * True IFF the item is pending download.
     */
    final boolean isPending(String key) {
        // A null key or a null set counts as not pending.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Send a broadcast that download is finished.
     */
    final void broadcastDownloaded(String key, String filename) {
        localBroadcastManager
                .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.newsongs.extra.FROM_URI", key)
                        .putExtra("com.example.newsongs.extra.TO_PATH", filename));
    }

    /**
     * Send a broadcast that a file has been deleted.
     */
    final void broadcastDeleted(String key, String filename) {
        localBroadcastManager
                .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.DELETED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.newsongs.extra.FROM_URI", key)
                        .putExtra("com.example.newsongs.extra.TO_PATH", filename));
    }

    /**
     * Send a broadcast that a file has been loaded and the in-memory
     * cache updated.
     */
    final void broadcastLoaded(String filename) {
        localBroadcastManager
                .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.newsongs.extra.FILENAME", filename));
    }

    /**
     * Send a broadcast that an error has happened.
     */
    final void broadcastError() {
        localBroadcastManager
                .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.newsongs.extra.FILE", ""));
    }

    /**
     * Send a broadcast that a load or save of the given file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        localBroadcastManager
                .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.CANCELLED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.newsongs.extra.FILENAME", filename));
    }

    /**
     * Send an error broadcast with a message about the given key.
     */
    final void broadcastFailure(String key, String message) {
        // Shares the ERROR action with broadcastError, but adds the message and puts the key in
        // FILE.
        localBroadcastManager
                .sendBroadcast(new Intent("com.example.newsongs.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.newsongs.extra.ERROR_MESSAGE", message)
                        .putExtra("com.example.newsongs.extra.FILE", key));
    }

    /**
     * Registers a map under a file name in the process-wide registry, which outlives any one
     * service instance. A null map removes the entry, and a blank name is ignored. For example,
     * registerMap("a", null) drops "a" so getCacheMap("a") returns null.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                // The ConcurrentHashMap is created on first registration, so getCacheMap returns
                // null until then.
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                caches.put(filename, map);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Get the registered map for the filename; null if none is currently registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map;
        // A blank name, or no registry yet, returns null instead of a map.
        if ((filename != null) && (filename.length() > 0) && (caches != null)) {
            map = caches.get(filename);
        } else {
            map = null;
        }
        return map;
    }

    /**
     * Mark in the SharedPreferences that a filename was not found.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // The not-found marks are kept in a private preferences file named after this service,
            // one boolean per file name.
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    // The key is the file name with a "notfound_" prefix, and wasNotFound reads
                    // the same key.
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes in the background, so a wasNotFound call made right after this
                    // in the same process already sees the new value from memory.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Return true IFF the filename has been marked as not found.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                // A file that was never marked reads as false.
                result = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

}

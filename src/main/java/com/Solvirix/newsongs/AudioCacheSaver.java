/*
 * An IntentService that saves an in-memory cache map, found by its file name through
 * AudioCacheService, to the private file of the same name and reports SAVED or ERROR by local
 * broadcast. It runs in the foreground while working, with a notification built here that
 * AudioCacheUpdater also uses.
 */
package com.Solvirix.newsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.example.newsongs.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification id R.id.audio_cache_notification is the same one AudioCacheUpdater
        // uses.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // When no map is registered under the name, the result is ERROR, the same as a failed
        // write.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.newsongs.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", filename));
    }

    /**
     * The notification of the cache's foreground work, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // setOngoing keeps the user from swiping the notification away while the work runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}

/*
 * An IntentService that marks one key as downloaded in a cache map and saves the map, running in
 * the foreground with the saver's notification.
 */
package com.Solvirix.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (its
 * registered map, else its file), saves that cache and broadcasts SAVED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.example.newsongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // The registered map is preferred, so the in-memory cache and its file stay the same;
            // if the file is missing, load throws FileNotFoundException, which ends as ERROR with
            // nothing saved.
            if (map == null) {
                map = AudioCacheMap.load(this, filename);
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            // Status is set last because setStatus is the step that notifies a listener, which
            // then finds path and flag already set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.newsongs.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}

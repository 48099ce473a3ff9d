/*
 * Lists what a bound client can do with the audio cache: download, delete and enqueue by URI or
 * key; ask whether an item exists, whether it is cached and where its file is; and set its flag,
 * status and size. StatusListener is the callback for status changes.
 */
package com.Solvirix.newsongs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheOperations {

    /**
     * Is told when an item's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    boolean enqueue(String uri);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSize(String key, int size);
}

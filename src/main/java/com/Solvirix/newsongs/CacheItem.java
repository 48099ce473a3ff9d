/*
 * A mutable record with package-level fields that AudioCacheMap reads, sets and serializes.
 */
package com.Solvirix.newsongs;

/**
 * One entry of an audio cache map: where the song is stored, whether it is cached, its
 * download status and its size.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The defaults describe an unknown song: empty path, not cached, READY and size 0.
     */
    String path = "";
    boolean cached;
    CacheState status = CacheState.READY;
    int size;

    /**
     * An item that is in no map.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

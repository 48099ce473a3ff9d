/*
 * Holds cache entries in a ConcurrentHashMap keyed by URI. Its setters create an entry on the
 * first write, and its getters fall back to a new empty CacheItem for unknown keys. Status changes
 * go to an optional StatusListener, and file deletions made while merging go to an optional
 * EntryListener. load and save use one binary format in the app's private storage: a format
 * marker, an entry count, then each entry's key, path, cached flag, status name and size.
 */
package com.Solvirix.newsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's entries by URI, and the file format in which they are saved.
 */
public class AudioCacheMap {

    /**
     * Is told about the file deletions that the map makes itself.
     */
    interface EntryListener {
        void onDeleted(String key, String filename, boolean result);
    }

    /**
     * A shared map with no entry listener.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Marks a file of this format.
     */
    private static final int FORMAT = 0x41434d31;

    /**
     * Null unless assigned; setStatus calls it only when a status actually changes.
     */
    AudioCacheOperations.StatusListener statusListener;
    EntryListener entryListener;
    /**
     * ConcurrentHashMap rejects null keys, which is why hasEntry checks for null before touching
     * it.
     */
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(EntryListener entryListener) {
        this.entryListener = entryListener;
    }

    /**
     * Merge the other map's entries into this one. Where both hold a key, the other's entry
     * wins unless only this one has the file; where both have a file, this one's is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = entries.get(key);
            // With mine cached at /a and theirs cached at /b, /a is deleted in the background and
            // theirs replaces mine. If theirs is not cached, mine is kept. If mine is missing or
            // not cached, theirs is taken as it is.
            if ((mine != null) && mine.cached) {
                if (!theirs.cached) {
                    continue;
                }
                final String path = mine.path;
                // When the paths are the same or the file is already gone, there is nothing to
                // delete; otherwise the listener hears the result later on the main thread, after
                // the entry has already been replaced.
                if (!path.equals(theirs.path) && new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (entryListener != null) {
                                entryListener.onDeleted(key, path, result);
                            }
                        }
                    }).execute(path);
                }
            }
            entries.put(key, theirs);
        }
    }

    boolean hasEntry(String key) {
        return (key != null) && entries.containsKey(key);
    }

    /**
     * True IFF the key's song is cached.
     */
    boolean contains(String key) {
        // Unknown and null keys yield an empty item, so they read as not cached instead of
        // throwing.
        return getItem(key).cached;
    }

    /**
     * The directory where songs are cached.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "NewSongs").getPath();
    }

    /**
     * A path in the cache directory, named after the URI's last segment.
     */
    String buildPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || name.isEmpty()) {
            name = Integer.toHexString(uri.hashCode());
        }
        return new File(getDirectory(), name).getPath();
    }

    void setPath(String key, String path) {
        entry(key).path = path;
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        // Setting the same status again notifies nobody.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setSize(String key, int size) {
        entry(key).size = size;
    }

    CacheItem getItem(String key) {
        // The empty item is a new object that is not stored in the map, so writes to it are lost;
        // change entries only through the setters.
        return hasEntry(key) ? entries.get(key) : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        // Creates a default entry on the first write to a key, so the setters work for keys that
        // have never been seen.
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /**
     * Read a map from the app's private file; FileNotFoundException if there is none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)))) {
            // A file whose first int is not FORMAT is refused rather than misread.
            if (in.readInt() != FORMAT) {
                throw new IOException("Not an audio cache file: " + filename);
            }
            // The loaded map has no listeners; any that are needed must be set on it afterwards.
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less yields an empty map; a file shorter than its count ends in
            // an EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown status name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into an IOException.
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
                item.size = in.readInt();
                map.entries.put(key, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + filename, e);
        }
    }

    /**
     * Write the map to the app's private file.
     */
    void save(Context context, String filename) throws IOException {
        // Copying first fixes the set of entries, so the count written matches the entries that
        // follow even if the live map changes meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(entries);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FORMAT);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                // Status is stored by its name, so renaming or removing a CacheState constant
                // makes older files fail to load.
                out.writeUTF(item.status.name());
                out.writeInt(item.size);
            }
        }
    }
}

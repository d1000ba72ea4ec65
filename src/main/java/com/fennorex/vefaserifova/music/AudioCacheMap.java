/*
 * Keeps the cache's items in an access-ordered LinkedHashMap bounded by size. Every setter goes
 * through obtain, which creates an item on first use, so setting anything on an unknown key adds
 * it and may evict the least recently used item. setStatus notifies statusListener outside the
 * lock, and merge folds a loaded map into this one. The loader, saver and updater services all
 * read and write maps through these methods.
 */
package com.fennorex.vefaserifova.music;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Key (the track's URL) to CacheItem, most recently used last. It holds at most size items: past
 * that, the least recently used item's file is deleted and deleteListener is told. Worker services
 * fill and save maps on their own threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With size 0 every put is followed at once by an eviction, so this map never keeps an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The app's folder for audio cache files, set by AudioCacheService in onCreate.
     */
    static String directory = "";

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;

    private final int size;
    /**
     * The third argument true orders entries by access, so get moves an entry to the end just as
     * put does; even isCached and getItem change which item is evicted next.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each put. With size 3, adding a fourth distinct key
            // evicts the eldest. An item with an empty path is dropped without touching any file
            // or telling the listener.
            if (size() <= AudioCacheMap.this.size) return false;
            String path = eldest.getValue().path;
            if (path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as deleted.
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) deleteListener.onDeleted(eldest.getKey(), path, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Only the downloaded flag makes a key cached; a known path alone is not enough.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean isDownloading(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a new empty item that is not stored, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * A linear scan that returns the first item with that path, or an empty string if none
     * matches. Iterating values does not change the access order.
     */
    public synchronized String getKey(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) return item.key;
        }
        return "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * A file in getDirectory() named after the key's last segment, prefixed with the key's hash so
     * two URLs ending in the same name get two files.
     */
    public String createPath(String key) {
        // For a key ending in /song 1.mp3 the name is song_1.mp3, and the file is the key's hash
        // in hex, an underscore, then song_1.mp3. A key with no slash uses the whole key. This
        // method is not synchronized; it reads only the key and the static directory.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The listener is picked up under the lock but called after the lock is released, so the
     * callback never runs while this map is locked. Setting the status it already has notifies no
     * one.
     */
    public void setStatus(String key, CacheItem.Status status) {
        AudioCacheController.StatusListener listener = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status != status) {
                item.status = status;
                listener = statusListener;
            }
        }
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress and status are set in two separate locked steps, so another thread can see the new
     * progress before the new status.
     */
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /**
     * Adds the other map's items whose keys this map lacks.
     */
    public void merge(AudioCacheMap other) {
        // other.items() takes a snapshot under other's lock, and each insert then locks only this
        // map, so the two locks are never held together. The inserted items are the same objects
        // as in other, and each insert may evict this map's least recently used item.
        for (CacheItem item : other.items()) {
            synchronized (this) {
                if (!items.containsKey(item.key)) items.put(item.key, item);
            }
        }
    }

    /**
     * A copy of the items, least recently used first.
     */
    synchronized List<CacheItem> items() {
        return new ArrayList<>(items.values());
    }

    /**
     * Callers must already hold this map's lock. The put here can trigger an eviction.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
}

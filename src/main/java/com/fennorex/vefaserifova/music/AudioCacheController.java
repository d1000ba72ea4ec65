/*
 * Declares what a bound client can do with the audio cache. It can start, request and delete
 * downloads, update an item's status, progress and downloaded flag, and look items up by key or by
 * path. Status changes go to one registered StatusListener.
 */
package com.fennorex.vefaserifova.music;

import android.app.PendingIntent;

/**
 * What a bound client may do with the audio cache. AudioCacheService implements it and hands
 * itself out through its ServiceBinder.
 */
public interface AudioCacheController {
    /**
     * AudioCacheMap.setStatus calls this only when an item's status really changes, and only after
     * the map's lock is released.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean startDownload(String downloadKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String key);

    boolean deleteItem(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemDownloaded(String key, boolean downloaded);

    CacheItem getItem(String key);

    boolean isItemDownloading(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemKey(String path);

    String getCacheDirectory();

    void setStatusListener(StatusListener statusListener);
}

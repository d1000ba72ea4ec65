/*
 * Holds the mutable fields that AudioCacheMap updates under its lock. Only key is fixed; the
 * others start as an empty path, not downloaded, progress 0 and READY.
 */
package com.fennorex.vefaserifova.music;

/**
 * One cached audio track: its key (the URL it comes from), the file it is stored in, whether that
 * file is complete, the download progress and the current status.
 */
public class CacheItem {
    public enum Status {
        /**
         * AudioCacheMap.isDownloading treats QUEUED and DOWNLOADING as work in progress.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Stands for "no such item": no key, no path, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}

/*
 * Applies one finished download to a cache file. It takes the registered map for the filename, or
 * reads the file with AudioCacheLoader.read. It then marks the item, and writes the file back with
 * AudioCacheSaver.write. The result broadcast always repeats KEY. On success it also carries PATH
 * and the autoplay extras copied from the request.
 */
package com.fennorex.vefaserifova.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else the one
 * in its file), saves that file and reports SAVED or ERROR. It is started with
 * startForegroundService when a download finishes for a cache that is not the current one.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the saver's notification id and notification, so either worker in the foreground
        // shows the same notification.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the SET_DOWNLOADED action does anything; any other intent is dropped without a
        // broadcast.
        if (intent == null || !"com.example.audioplayer.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.example.audioplayer.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioplayer.music.extra.KEY");
        String path = intent.getStringExtra("com.example.audioplayer.music.extra.PATH");
        Intent result = new Intent("com.example.audioplayer.music.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A map read here is not registered, so it lives only for this update. A missing file
            // throws FileNotFoundException and ends in ERROR.
            if (cacheMap == null) cacheMap = AudioCacheLoader.read(this, filename);
            // Each setter adds the key if the map lacks it, and adding it may evict another item.
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            // On a registered map this also notifies its statusListener if the status changed.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
            result.putExtra("com.example.audioplayer.music.extra.PATH", path);
            result.putExtra("com.example.audioplayer.music.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioplayer.music.extra.AUTOPLAY", false));
            result.putExtra("com.example.audioplayer.music.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.example.audioplayer.music.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException e) {
            // Both calls that can throw come before the extras are added, so an ERROR broadcast
            // carries only KEY.
            result.setAction("com.example.audioplayer.music.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioplayer.music.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

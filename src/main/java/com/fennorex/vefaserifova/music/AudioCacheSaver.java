/*
 * Saves a registered cache map as JSON. onHandleIntent looks up the map by filename, writes it
 * with write and broadcasts SAVED or ERROR with the filename. AudioCacheUpdater reuses write and
 * notification. onCreate enters the foreground before any work, as a service started with
 * startForegroundService must.
 */
package com.fennorex.vefaserifova.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * and reports SAVED or ERROR. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The system treats a service started with startForegroundService as failing if it does
        // not call startForeground soon after starting, so this comes first.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a missing map and a failed write produce the same broadcast.
        String action = "com.example.audioplayer.music.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                action = "com.example.audioplayer.music.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException ignored) {
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioplayer.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The notification a cache worker shows while it runs in the foreground.
     */
    static Notification notification(Context context) {
        // Only a small icon is set. AudioCacheUpdater shows this same notification under the same
        // id.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFY_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // items() is a snapshot, so the write works on a fixed copy while other threads keep
        // changing the map. The array lists items least recently used first, and read replays them
        // in that order, which rebuilds the same recency.
        for (CacheItem item : cacheMap.items()) {
            array.put(new JSONObject().put("key", item.key).put("path", item.path).put("downloaded", item.downloaded));
        }
        // MODE_PRIVATE replaces the whole file rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}

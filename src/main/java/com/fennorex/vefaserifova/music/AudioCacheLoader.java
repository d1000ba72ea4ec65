/*
 * Loads a saved audio cache on the IntentService worker thread. onHandleIntent reads the named
 * file through read, registers the resulting map with AudioCacheService and broadcasts the outcome
 * locally. The MERGE_AND_DELETE flag is copied unchanged from the request into the result for the
 * receiver to act on. AudioCacheUpdater also calls read when no map is registered for a file.
 */
package com.fennorex.vefaserifova.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no filename, so nothing is loaded or broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
        String action;
        try {
            // A map is registered only when read succeeds. On any exception nothing is registered
            // and only the failure broadcast goes out.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            action = "com.example.audioplayer.music.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.audioplayer.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.example.audioplayer.music.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioplayer.music.extra.FILENAME", filename);
        result.putExtra("com.example.audioplayer.music.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioplayer.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The file is a JSON array of {"key", "path", "downloaded"} objects, as AudioCacheSaver writes
     * it.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The buffer is sized from the file's length before the file is opened, and readFully
        // throws EOFException, an IOException, if fewer bytes arrive.
        byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(bytes);
        }
        JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
        // The map has no delete listener. If the file lists more items than the default size, the
        // least recently used ones are evicted during this loop, their files are deleted, and no
        // one is told.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // getString throws JSONException when key is absent, while path and downloaded fall
            // back to empty and false. A duplicate key updates the same item, so the later values
            // win.
            String key = item.getString("key");
            cacheMap.setPath(key, item.optString("path"));
            cacheMap.setDownloaded(key, item.optBoolean("downloaded"));
        }
        return cacheMap;
    }
}

/*
 * Keeps an in-memory audio cache map from source keys to file paths and statuses, and starts
 * separate services to download files, load cache files and save them, relaying their results to
 * clients as local broadcasts. A download goes from startDownload (status QUEUED, foreground
 * notification, FileDownloader started) to FileDownloaderReceiver, which updates the map, the
 * pendingDownloads set and the activeDownloads count; when the count reaches zero it saves if
 * anything changed and leaves the foreground. Loads and saves are tracked by loadingFileName,
 * savingFileName and queuedFileName, and a finished save starts a queued load. Status changes from
 * the map come back through statusCallback, which moves lastUpdateTime forward so that
 * hasChangedSinceSave sees them. The static cacheMaps registry lets every instance in the process
 * share maps by cache file name.
 */
package com.fennorex.vefaserifova.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance and call the AudioCacheController
 * methods directly. Started clients drive the same work through the actions handled in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * The same id is used to create the channel on API 26 and later and to build every
     * notification, so the two uses must stay equal.
     */
    static final String NOTIFY_CHANNEL_ID = "audio_cache";

    /**
     * Name of the cache file the active map belongs to. It is empty until loadCache sets it.
     * startDownload sends it with each request, and the downloader's events are matched against it
     * to decide whether they belong to this cache.
     */
    String currentFileName = "";
    /**
     * Set in onCreate. Every receiver registration and every broadcast helper goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised only in startForegroundNotification. It is lowered by a terminal event for a key that
     * is pending or belongs to this cache. When it falls to zero or below, it is reset to zero, a
     * save runs if needed, and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Cache file AudioCacheLoader is currently reading. It is null until onCreate sets it to "".
     * While set, startLoader refuses the same name again, and only loader broadcasts for this name
     * are acted on.
     */
    private String loadingFileName;
    /**
     * Load to start once the running save finishes. It is cleared when that load starts or when
     * its LOADED broadcast arrives.
     */
    private String queuedFileName = "";
    /**
     * Cache file AudioCacheSaver is currently writing. startSaver refuses the same name while it
     * is set, and only saver broadcasts for this name are accepted.
     */
    private String savingFileName;

    /**
     * Times come from System.currentTimeMillis. Both start at 0, so nothing counts as changed
     * until a status change or a merge bumps lastUpdateTime. A completed save sets lastSaveTime to
     * saveStartTime, when that save started, so changes made while it ran stay unsaved.
     */
    private long lastSaveTime, lastUpdateTime, saveStartTime;

    /**
     * A single external listener. It is called after the STATUS_CHANGE broadcast for each status
     * change.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * All four receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each action is tested by its own if. An event is used only when its key is non-empty and it
     * either names currentFileName as its cache or the current map reports that key as
     * downloading.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.audioplayer.music.extra.AUDIO_CACHE_FILENAME");
            // The downloader sends back the AUDIO_CACHE_FILENAME that startDownload gave it. A
            // match means the request was made for the current cache. A missing filename never
            // matches.
            boolean thisCache = filename != null && filename.equals(currentFileName);
            if ("com.example.audioplayer.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioplayer.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisCache || cacheMap.isDownloading(key))) {
                    String path = intent.getStringExtra("com.example.audioplayer.music.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding the key here lets the later DOWNLOADED, CANCELLED or ERROR event for
                    // it pass isPending even when this instance's startDownload did not add it. A
                    // key that is already present stays a single entry in the set.
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.example.audioplayer.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioplayer.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisCache || cacheMap.isDownloading(key))) {
                    String path = intent.getStringExtra("com.example.audioplayer.music.extra.TO_PATH");
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.music.extra.AUTOPLAY", false);
                    // The caller's PendingIntent is fired as soon as the file is marked
                    // downloaded. If it has been cancelled, the exception is swallowed and
                    // processing continues.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only downloads counted by this instance lower activeDownloads. Other keys
                    // the map reports as downloading get the DOWNLOADED broadcast and nothing
                    // else.
                    if (thisCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped once it is empty, so isPending answers false
                            // without a lookup. addPending creates it again on demand.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // Example: two downloads started give a count of 2. The first DOWNLOADED
                        // event leaves 1 and the notification stays. The second leaves 0, so a
                        // save runs if lastUpdateTime is greater than lastSaveTime, and
                        // stopForeground(true) removes the notification. Resetting to 0 keeps
                        // extra terminal events from driving the count negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

                // This was downloaded for a different cache.
                // So we add it to that cache.
                if (!thisCache) {
                    String path = intent.getStringExtra("com.example.audioplayer.music.extra.TO_PATH");
                    // Nothing is handed on unless the other cache's filename, the key and the path
                    // are all non-empty.
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {
                        // AudioCacheUpdater records the file in the other cache. Its outcome comes
                        // back to AudioCacheUpdaterReceiver as SAVED, CANCELLED or ERROR.
                        Intent updaterIntent = new Intent("com.example.audioplayer.music.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        // These puts come after putExtras, so they replace any copied values and
                        // add the KEY and PATH names the updater receives.
                        updaterIntent.putExtra("com.example.audioplayer.music.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.example.audioplayer.music.extra.KEY", key);
                        updaterIntent.putExtra("com.example.audioplayer.music.extra.PATH", path);

                        // Started as a foreground service, so on API 26 and later the updater must
                        // call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // Progress only refreshes the notification. The map and the pending set are left
            // unchanged.
            if ("com.example.audioplayer.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisCache || cacheMap.isDownloading(key))) {
                    long progress = intent.getLongExtra("com.example.audioplayer.music.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.audioplayer.music.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.audioplayer.music.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Keeps the last path segment, trying '/' and then '\'. For example,
                        // ".../audio_cache/a.mp3" gives "a.mp3", and a path with no separator is
                        // shown whole.
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) i = toPath.lastIndexOf('\\');
                        fileName = i >= 0 ? toPath.substring(i + 1) : toPath;
                    }
                    // The shared builder posts under the same id that startForeground used, so
                    // each update replaces the foreground notification. setOnlyAlertOnce keeps
                    // repeated updates silent. A missing TOTAL_BYTES gives a maximum of 0 with a
                    // determinate style, and no bar is shown.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.audioplayer.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisCache || cacheMap.isDownloading(key))) {
                    // A cancel sends no DOWNLOADED or ERROR broadcast. It only sets the status
                    // and, for counted downloads, releases the pending entry and the count.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                    if (thisCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.audioplayer.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisCache || cacheMap.isDownloading(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.audioplayer.music.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Every accepted key gets an error broadcast, pending or not. Without a
                        // message, broadcastError sends an empty FILE.
                        broadcastErrorMessage(key, errorMessage);
                    } else broadcastError();

                    if (thisCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Outcomes of AudioCacheUpdater. No cache filename is checked here; isPending alone decides
     * whether the count is lowered.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioplayer.music.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.music.extra.AUTOPLAY", false);
                    // Autoplay fires whether or not the key is pending, and DOWNLOADED is
                    // broadcast in both branches.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.audioplayer.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.music.extra.KEY");
                // A cancel or error from the updater sends nothing to clients. It only releases
                // the pending entry and the count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.audioplayer.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.music.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Outcomes of AudioCacheLoader, matched by the FILENAME extra against loadingFileName, except
     * for merge requests.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // With MERGE_AND_DELETE, the loaded file is folded into the current map and
                    // then removed from disk, from the registry and from use.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.music.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleting = false;
                        // The merge runs only for a name other than currentFileName whose map is
                        // already in the registry. Otherwise nothing changes and no LOADED
                        // broadcast is sent.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                // Rebinding both listeners sends later deletions and status
                                // changes of the adopted map to this service.
                                cacheMap.deleteListener = cacheListener;
                                cacheMap.statusListener = statusCallback;

                                // The current map's contents are merged into the loaded map, which
                                // then becomes current. The identity check keeps a map from being
                                // merged into itself.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;

                                // The adopted map is registered under currentFileName, so later
                                // lookups by the current name return the merged map.
                                registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is deleted in the background, and the result
                                // of the delete is not used.
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onTaskComplete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(cacheFilePath);
                                }

                                // The loaded file's name is recorded as not found, and its map
                                // leaves the static registry.
                                markNotFound(AudioCacheService.this, fileName);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                deleting = true;
                            }
                        }
                        if (deleting) {
                            // Moving lastUpdateTime forward makes the merged content count as
                            // unsaved, so the next saveIfChanged writes it.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(loadingFileName)) {
                        // Only the cache this service is loading is applied. A LOADED broadcast
                        // for another filename without merge is ignored.
                        loadCache(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
            } else if ("com.example.audioplayer.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
                // A loader cancel is passed on only for the file being loaded, and it frees that
                // name for a new load.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            } else if ("com.example.audioplayer.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.music.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge is only recorded. No broadcast is sent and
                // loadingFileName is kept. markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            } else if ("com.example.audioplayer.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.music.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. Only the file being loaded produces an
                // ERROR broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each terminal saver event for savingFileName clears it and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Example: a save starts at 1000, a status change at 1500 sets lastUpdateTime
                    // to 1500, and SAVED arrives at 2000 and sets lastSaveTime to 1000. Since 1500
                    // > 1000, the cache still counts as changed.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(fileName);

                    savingFileName = "";

                    // startLoader clears queuedFileName itself when it starts the load. The reset
                    // that follows also covers the case where startLoader skipped the name because
                    // that file is already loading.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.audioplayer.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes stay unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.audioplayer.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged, so a later saveIfChanged tries
                // again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Keys with a download outstanding for this instance, null when there are none. isPending
     * decides whether terminal events lower activeDownloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Called by a map after it deletes a file. A failure becomes an ERROR broadcast carrying a
     * message with the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The field initializer runs before onCreate, so a map exists from construction. onCreate
     * replaces it only when it is null or EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);

    // CacheMaps for reuse between audio services
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The size of every AudioCacheMap built in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or for a name that is
     * not registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(filename) : null;
        } else return null;
    }

    /**
     * A null map removes the entry. A null or empty name is ignored, because ConcurrentHashMap
     * rejects null keys.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) cacheMaps.put(filename, cacheMap);
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Writes the key "notfound_" plus the filename as true in the private "AudioCacheService"
     * preferences. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The static directory and ConnectivityChecker.context are set here because startDownload
        // and deleteItem use cacheMap.getDirectory and ConnectivityChecker.isConnected.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        ConnectivityChecker.context = getApplicationContext();

        // API 26 and later require a channel before notifications can post on it. Low importance
        // keeps download progress silent, and the secret visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(NOTIFY_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        // Attaching statusCallback makes each status change in the map move lastUpdateTime forward
        // and broadcast STATUS_CHANGE.
        cacheMap.statusListener = this.statusCallback;

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.example.audioplayer.music.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.audioplayer.music.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.audioplayer.music.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.audioplayer.music.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.audioplayer.music.FileDownloader.broadcast.ERROR");
            // An IntentFilter matches only if every category of the intent is in the filter. Every
            // filter here lists CATEGORY_DEFAULT.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.example.audioplayer.music.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.audioplayer.music.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.audioplayer.music.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);

                // Starting from "" rather than null keeps the equals checks in the receivers and
                // in startSaver consistent.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.example.audioplayer.music.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.audioplayer.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.audioplayer.music.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.audioplayer.music.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.example.audioplayer.music.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.audioplayer.music.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.audioplayer.music.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only bring the service up. The other actions each read their extras
        // and call the matching method.
        String action = intent.getAction();
        if (action.equals("com.example.audioplayer.music.AudioCache.action.START")) {
        } else if (action.equals("com.example.audioplayer.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean conditionalSave = intent.getBooleanExtra("com.example.audioplayer.music.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save is unconditional. With it, the save runs only when
            // lastUpdateTime is greater than lastSaveTime.
            boolean shouldSave = !conditionalSave || hasChangedSinceSave();
            if (shouldSave) saveCache(filename);
        } else if (action.equals("com.example.audioplayer.music.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.example.audioplayer.music.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(key);
        } else if (action.equals("com.example.audioplayer.music.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audioplayer.music.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.audioplayer.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.music.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.music.extra.AUTOPLAY_INTENT");
            // The boolean result of startDownload is not used here. Its outcomes reach clients
            // only through broadcasts.
            startDownload(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.example.audioplayer.music.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.audioplayer.music.extra.FROM_URI");
            deleteItem(key);
        }

        // With START_NOT_STICKY the system does not restart the service after a kill, so
        // onStartCommand is not called again with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged, so the SAVED result of that last
        // save is not received by this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // A map can stay in the static registry after this service ends. Clearing its listeners
        // stops it from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map null, the public accessors return their defaults: false, "", or
        // CacheItem.empty().
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void startForegroundNotification(Notification notification) {
        // Each download raises the count and posts under the same notification id, so a second
        // download replaces the notification instead of adding one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Callers overwrite the content text and progress before each
        // build.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFY_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveIfChanged() {
        // Saves the current map under currentFileName. Nothing happens when currentFileName is
        // empty or when a save of that name is already running.
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A registered map for the name is adopted, and when merge is true the current map's items are
     * first merged into it. Otherwise a new empty map is registered under the name, the loader is
     * started, and the previous map's contents are not carried over. In both cases currentFileName
     * becomes the new name.
     */
    final void loadCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
            this.cacheMap.statusListener = statusCallback;

            registerCacheMap(filename, this.cacheMap);

            startLoader(filename);
        } else {
            cacheMap.deleteListener = cacheListener;
            cacheMap.statusListener = statusCallback;

            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }
        currentFileName = filename;
    }

    final void startLoader(String filename) {
        // loadingFileName is set before startService, so a repeat request for the same file is
        // refused until a loader outcome clears it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.audioplayer.music.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);

            if (filename.equals(queuedFileName)) queuedFileName = "";
        }
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the file name, so the map is first registered under
            // that name.
            registerCacheMap(filename, cacheMap);

            saverIntent.putExtra("com.example.audioplayer.music.extra.FILENAME", filename);
            savingFileName = filename;
            // This start time becomes lastSaveTime only when SAVED arrives.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private boolean hasChangedSinceSave() {
        // Strictly greater, so changes made in the same millisecond as the last recorded save do
        // not count.
        return (lastUpdateTime > lastSaveTime);
    }

    private class AudioCacheStatusListener implements AudioCacheController.StatusListener {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Each status change stamps lastUpdateTime, sends STATUS_CHANGE with the status name,
            // and then calls the external listener if one is set.
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatus(status, key);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * The same instance is attached to every map this service adopts.
     */
    private AudioCacheStatusListener statusCallback = new AudioCacheStatusListener();

    /// AudioCacheController implementation
    public final boolean startDownload(String downloadKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true at once, without touching the notification. The
        // foreground notification and the activeDownloads count are raised only where the
        // downloader is started.
        if (isPending(downloadKey)) return true;

        // Returns true when the key is already pending, when it is already cached with an existing
        // file (status READY plus an ALREADY_IN_CACHE broadcast), or when a download is started.
        // Returns false when there is no map, when the key is empty, or when there is no
        // connection.
        if (cacheMap != null) {
            if (downloadKey != null && downloadKey.length() > 0) {
                // overwrite skips the cache check. A cached entry whose file no longer exists
                // falls through to a new download.
                if (!overwrite && cacheMap.isCached(downloadKey)) {
                    String path = cacheMap.getPath(downloadKey);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(downloadKey, CacheItem.Status.READY);
                        notifyAlreadyInCache(downloadKey, path);
                        return true;
                    }
                }
                // Offline, the method returns false and leaves the item's status unchanged.
                if (ConnectivityChecker.isConnected()) {
                    cacheMap.setStatus(downloadKey, CacheItem.Status.QUEUED);
                    File file = new File(cacheMap.getDirectory());
                    file.mkdirs();
                    // A new path is created and stored in the map, and TO_PATH is read back from
                    // the map.
                    String path = cacheMap.createPath(downloadKey);
                    cacheMap.setPath(downloadKey, path);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.example.audioplayer.music.extra.FROM_URI", downloadKey);
                    intent.putExtra("com.example.audioplayer.music.extra.TO_PATH", cacheMap.getPath(downloadKey));
                    intent.putExtra("com.example.audioplayer.music.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.audioplayer.music.extra.AUTOPLAY", autoplay);
                    // The downloader sends this name back with its events, which lets
                    // FileDownloaderReceiver tell this cache's downloads from others.
                    intent.putExtra("com.example.audioplayer.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.audioplayer.music.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.example.audioplayer.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.example.audioplayer.music.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.audioplayer.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The content text is cleared for the new download. PROGRESS events fill in
                    // the file name and the bar.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The count is raised before the downloader starts, so that download's
                    // terminal event always finds its increment in place.
                    startForegroundNotification(notification);
                    startService(intent);

                    addPending(downloadKey);

                    return true;
                }
            }
        }
        return false;
    }

    public final boolean requestDownload(String key) {
        // A plain download with no overwrite and no autoplay.
        return startDownload(key, false, false, null);
    }

    // Delete the specified cached item - deletes the file
    public final boolean deleteItem(final String key) {
        // Returns true for any cached key with a non-empty path, even when the file turns out to
        // be missing. Returns false without a map, for an empty key, when offline, or when the key
        // is not cached.
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (ConnectivityChecker.isConnected()) {
                    if (cacheMap.isCached(key)) {
                        final String filename = cacheMap.getPath(key);
                        if (filename != null && filename.length() > 0) {
                            File file = new File(filename);
                            if (file.exists()) {
                                // The delete runs in the background. On success the item is marked
                                // not downloaded and READY and DELETED is broadcast; on failure an
                                // error with the path is broadcast.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onTaskComplete(boolean success) {
                                        if (success) {
                                            cacheMap.setDownloaded(key, false);
                                            cacheMap.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, filename);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                                        }
                                    }
                                });
                                deleteTask.execute(filename);
                            } else {
                                // When the file is already gone, the item is reset at once and no
                                // DELETED broadcast is sent.
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Set the status of the specified item
    public final void setItemStatus(String key, CacheItem.Status status) {
        // Does nothing once onDestroy has set the map to null.
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    // Set the progress of the specified item
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    // Set the progress and status of the specified item
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setProgressStatus(key, progress, status);
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        // Does nothing once onDestroy has set the map to null.
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    // Get the specified item, if we have it.
    public final CacheItem getItem(String key) {
        // Without a map this returns CacheItem.empty() rather than null.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    // Return whether the specified item is being downloaded
    public final boolean isItemDownloading(String key) {
        return cacheMap != null ? cacheMap.isDownloading(key) : false;
    }

    // Return whether the specified item is cached
    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    // Get the cached items' file path from the key/URL
    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    // Get the cached items' key/URL from the file path
    public final String getItemKey(String path) {
        return cacheMap != null ? cacheMap.getKey(path) : "";
    }

    // Get the app's directory where we keep audio cache files
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Only one listener is held. A new one replaces the old, and null removes it.
     */
    public final void setStatusListener(AudioCacheController.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /// Notify delegates and listeners

    void broadcastStatus(CacheItem.Status status, String file) {
        // The status goes out as its enum name, and FILE carries the item key.
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.STATUS", status.name());
        intent.putExtra("com.example.audioplayer.music.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastErrorMessage, so receivers can tell the two apart only by
     * whether ERROR_MESSAGE is present.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audioplayer.music.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /// Pending (active, unfinished) downloads

    private void addPending(String key) {
        // Creates the set on first use, after the last removal has set it to null.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Returns false for a null key or when no downloads are outstanding.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    // Tells listeners that the requested item is already cached at the given path
    private void notifyAlreadyInCache(String key, String path) {
        // Sent when a download request finds the file already cached. The key and path use the
        // same extra names as DOWNLOADED.
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.music.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
}

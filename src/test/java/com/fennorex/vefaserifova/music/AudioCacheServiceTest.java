/*
 * Exercises the audio cache service under Robolectric. A local HTTP server serves fake audio, an
 * HTML page or a 404, and a local broadcast receiver records every cache broadcast. Each test
 * drives the service with action intents. Robolectric only records the worker services
 * (downloader, saver, loader, updater) that the service asks the host to start, so each test then
 * runs them by hand. The recorded broadcasts, the item map, files on disk and the foreground state
 * are checked afterwards, and the main looper must be idled after each step so that posted work
 * and broadcasts arrive.
 */
package com.fennorex.vefaserifova.music;

import android.app.Application;
import android.app.PendingIntent;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body served for every path not ending in .html; the download test compares the cached file
     * byte for byte against it.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, in delivery order; last() searches it from the end, and a
     * test clears it to ignore earlier events.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Counts up so that each start command gets a new start id, as the host would give.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        // One filter registers every cache broadcast action, so a single receiver captures all of
        // them.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED",
                "LOADED", "STATUS_CHANGE"}) {
            filter.addAction("com.example.audioplayer.music.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths ending in .html get an HTML body typed text/html, and everything else gets the
        // audio bytes typed audio/mpeg. Paths starting with /missing get status 404, so
        // /missing.mp3 answers 404 with audio and /page.html answers 200 with HTML.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        // Only create() runs here; each test delivers its own start commands through start().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Undoes setUp so that the next test gets a new service, server port and receiver.
        controller.destroy();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an action intent with at most one string extra, both names prefixed with the shared
     * namespaces; start("DOWNLOAD", "FROM_URI", u) sets the FROM_URI extra to u.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent("com.example.audioplayer.music.AudioCache.action." + action);
        if (extra != null) intent.putExtra("com.example.audioplayer.music.extra." + extra, value);
        start(intent);
    }

    private void start(Intent intent) {
        // Delivers the intent through onStartCommand with a fresh start id, then idles so that
        // posted work and broadcasts finish before any assertion.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next worker service the host was asked to start, as the host would. */
    @SuppressWarnings("unchecked")
    private Intent runNextWorker(Class<? extends IntentService> expected) {
        // Takes the oldest recorded start request and checks that it targets the expected worker.
        // It then creates the worker, runs its handler on the test thread and destroys it; the
        // request is returned so callers can read its extras.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Robolectric.buildIntentService((Class<IntentService>) expected, next).create().handleIntent().destroy();
        idle();
        return next;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, about five seconds in all. Each round idles the
        // looper so that work finished on other threads can post its broadcasts; the test fails if
        // the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent last(String name) {
        // Searching from the end makes the most recent broadcast of that action win; the result is
        // null if none arrived since the list was last cleared.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals("com.example.audioplayer.music.AudioCache.broadcast." + name)) {
                return received.get(i);
            }
        }
        return null;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra("com.example.audioplayer.music.extra." + name);
    }

    private static File writeFile(File file, String text) throws IOException {
        // Missing parent folders are created first, so nested paths such as stuck/inside can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void downloadFetchesTrackAndLeavesForegroundWhenDone() throws IOException {
        String first = url("/first.mp3"), second = url("/second.mp3");
        start("DOWNLOAD", "FROM_URI", first);
        // The request is only queued at first; the fetch happens when the downloader worker is
        // run.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(first).status);
        runNextWorker(FileDownloader.class);

        assertTrue(service.isCached(first));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(first).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(first)).toPath()));
        assertEquals(first, extra(last("DOWNLOADING"), "FROM_URI"));
        assertEquals(service.getItemPath(first), extra(last("DOWNLOADED"), "TO_PATH"));

        // Already cached: nothing is fetched and the foreground is not raised again.
        start("DOWNLOAD", "FROM_URI", first);
        assertEquals(CacheItem.Status.READY, service.getItem(first).status);
        assertEquals(first, extra(last("ALREADY_IN_CACHE"), "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());

        // This download asks for autoplay: the pending intent, which broadcasts test.PLAY, is
        // expected to fire once the file is ready.
        start(new Intent("com.example.audioplayer.music.AudioCache.action.DOWNLOAD")
                .putExtra("com.example.audioplayer.music.extra.FROM_URI", second)
                .putExtra("com.example.audioplayer.music.extra.AUTOPLAY", true)
                .putExtra("com.example.audioplayer.music.extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE)));
        // While a download is pending, the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        runNextWorker(FileDownloader.class);

        assertTrue(service.isCached(second));
        // The autoplay intent goes through the application's broadcasts, not the local manager,
        // and must be the latest of them.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // With no download left, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreReportedWithKeyAndMessage() {
        // The two URIs hit the server's two failure paths, a 404 and an HTML body. Each must end
        // in ERROR, with the URI as FILE and the cause ("404" or "text/html") in the message.
        String missing = url("/missing.mp3"), page = url("/page.html");
        start("DOWNLOAD", "FROM_URI", missing);
        runNextWorker(FileDownloader.class);
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertEquals(missing, extra(last("ERROR"), "FILE"));
        assertTrue(extra(last("ERROR"), "ERROR_MESSAGE").contains("404"));

        start("DOWNLOAD", "FROM_URI", page);
        runNextWorker(FileDownloader.class);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals(page, extra(last("ERROR"), "FILE"));
        assertTrue(extra(last("ERROR"), "ERROR_MESSAGE").contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, requestDownload refuses at once and returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(url("/offline.mp3")));
    }

    @Test
    public void stoppedDownloadIsCancelled() {
        String key = url("/stopped.mp3");
        start("DOWNLOAD", "FROM_URI", key);
        Intent next = shadowOf(app).getNextStartedService();
        // destroy() runs before handleIntent(), so the worker is already stopped when it would
        // fetch, and the item must end CANCELLED.
        Robolectric.buildIntentService(FileDownloader.class, next).create().destroy().handleIntent();
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(key).status);
    }

    @Test
    public void deleteRemovesCachedFileOrReportsFailure() throws Exception {
        String key = url("/delete.mp3"), stuck = url("/stuck.mp3");
        // Puts a real file in the cache directory and maps the key to it, marking it downloaded
        // without any network.
        File file = writeFile(new File(service.getCacheDirectory(), "delete.mp3"), "audio");
        service.cacheMap.setPath(key, file.getPath());
        service.setItemDownloaded(key, true);

        start("DELETE", "FROM_URI", key);
        // The test polls because the DELETED broadcast may arrive only after start() has returned.
        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // After deletion the item is back to READY and no longer cached.
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertEquals(key, extra(last("DELETED"), "FROM_URI"));

        // A non-empty folder can't be deleted.
        File folder = writeFile(new File(service.getCacheDirectory(), "stuck/inside"), "x").getParentFile();
        service.cacheMap.setPath(stuck, folder.getPath());
        service.setItemDownloaded(stuck, true);
        start("DELETE", "FROM_URI", stuck);
        await(() -> last("ERROR") != null);
        assertEquals(stuck, extra(last("ERROR"), "FILE"));
        // The message must equal the app's string resource formatted with the folder path.
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()), extra(last("ERROR"), "ERROR_MESSAGE"));
        // A failed delete leaves the item cached.
        assertTrue(service.isCached(stuck));
    }

    @Test
    public void saveWritesTheRegisteredMapToItsFile() throws Exception {
        String key = url("/saved.mp3");
        // Marks one item downloaded so that the saved array has an entry to check.
        service.setItemDownloaded(key, true);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);

        start("SAVE_CACHE", "FILENAME", "saved.cache");
        // A change made while the saver runs, a few milliseconds after it started, stays unsaved.
        Thread.sleep(5);
        service.setItemStatus(key, CacheItem.Status.READY);
        // The saver only runs here, after the status change, yet the test still expects a file
        // whose first entry has the key and downloaded set to true.
        runNextWorker(AudioCacheSaver.class);
        assertEquals("saved.cache", extra(last("SAVED"), "FILENAME"));
        // Reads the saved file from app storage as a JSON array and takes its first entry.
        JSONObject item = new JSONArray(new String(Files.readAllBytes(app.getFileStreamPath("saved.cache").toPath()), StandardCharsets.UTF_8)).getJSONObject(0);
        assertEquals(key, item.getString("key"));
        assertTrue(item.getBoolean("downloaded"));

        // The READY status set while the first saver ran left the map changed, so the first
        // ONLY_IF_CHANGED request still starts a saver. The second finds nothing changed and
        // starts no worker at all.
        Intent again = new Intent("com.example.audioplayer.music.AudioCache.action.SAVE_CACHE");
        again.putExtra("com.example.audioplayer.music.extra.FILENAME", "saved.cache");
        again.putExtra("com.example.audioplayer.music.extra.ONLY_IF_CHANGED", true);
        start(again);
        runNextWorker(AudioCacheSaver.class);
        start(again);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadCacheMakesTheFileCurrentAndKeepsItemsOfTheMapItReplaces() throws IOException {
        String stored = url("/stored.mp3"), added = url("/added.mp3");
        // Writes a one-item cache file by hand, in the JSON array form that the saver produces.
        writeFile(app.getFileStreamPath("load.cache"), "[{\"key\":\"" + stored + "\",\"path\":\"/x/stored.mp3\",\"downloaded\":true}]");

        // The loader worker has not run yet, so the ERROR status set next lands in the map that
        // the load will replace.
        service.loadCache("load.cache", false);
        service.setItemStatus(added, CacheItem.Status.ERROR);
        runNextWorker(AudioCacheLoader.class);
        assertEquals("load.cache", extra(last("LOADED"), "FILENAME"));
        assertTrue(service.isCached(stored));
        assertEquals("/x/stored.mp3", service.getItemPath(stored));
        // The item added before the loader ran survives in the new map with its ERROR status.
        assertEquals(CacheItem.Status.ERROR, service.getItem(added).status);
        // The static registry must now return the very map the service uses, for the file just
        // loaded.
        assertTrue(AudioCacheService.getCacheMap("load.cache") == service.cacheMap);

        received.clear();
        // Loading a file that does not exist sends ERROR with an empty FILE extra and never sends
        // LOADED.
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        runNextWorker(AudioCacheLoader.class);
        assertEquals("", extra(last("ERROR"), "FILE"));
        assertNull(last("LOADED"));

        String named = url("/named.mp3");
        writeFile(app.getFileStreamPath("named.cache"), "[{\"key\":\"" + named + "\",\"path\":\"/x/named.mp3\",\"downloaded\":true}]");
        start("LOAD_CACHE", "FILENAME", "named.cache");
        runNextWorker(AudioCacheLoader.class);
        // A later load switches the current file name and again keeps the items of the replaced
        // map, so both named and stored stay cached.
        assertEquals("named.cache", service.currentFileName);
        assertTrue(service.isCached(named) && service.isCached(stored));
    }

    @Test
    public void mergeAndDeleteJoinsAnOldCacheFileAndDeletesIt() throws Exception {
        String old = url("/old.mp3"), current = url("/current.mp3");
        File file = writeFile(app.getFileStreamPath("old.cache"), "[{\"key\":\"" + old + "\",\"path\":\"/x/old.mp3\",\"downloaded\":true}]");
        service.setItemDownloaded(current, true);

        // Runs the loader directly, with no start command, asking it to merge old.cache into the
        // current map and then delete the file.
        Intent loader = new Intent(app, AudioCacheLoader.class);
        loader.putExtra("com.example.audioplayer.music.extra.FILENAME", "old.cache");
        loader.putExtra("com.example.audioplayer.music.extra.MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, loader).create().handleIntent();
        idle();

        assertTrue(service.isCached(old));
        assertTrue(service.isCached(current));
        assertEquals("old.cache", extra(last("LOADED"), "FILENAME"));
        // The merge stores a notfound_ flag for the merged file name in the service preferences,
        // and no map stays registered under that name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        // The file removal is awaited because it may finish after the loader returns.
        await(() -> !file.exists());
    }

    @Test
    public void downloadForAnotherCacheIsMarkedInThatCacheThroughTheUpdater() {
        String key = url("/other.mp3");
        // The download is requested while other.cache is current, and main.cache is requested
        // before that download runs. The finished download therefore belongs to a cache that is no
        // longer current.
        service.loadCache("other.cache", false);
        start("DOWNLOAD", "FROM_URI", key);
        service.loadCache("main.cache", false);
        // Start requests come out in order: the other.cache loader, the download, then the
        // main.cache loader. Only the download is run.
        shadowOf(app).getNextStartedService(); // the loader of other.cache
        Intent download = shadowOf(app).getNextStartedService();
        shadowOf(app).getNextStartedService(); // the loader of main.cache
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();
        // No DOWNLOADED is sent directly, because the result has to go to the other file first.
        assertNull(last("DOWNLOADED"));

        // The updater request names the target cache file. Running it marks the key cached in that
        // map and writes the file, and only then is DOWNLOADED sent and the foreground left.
        Intent update = runNextWorker(AudioCacheUpdater.class);
        assertEquals("other.cache", extra(update, "AUDIO_CACHE_FILENAME"));
        assertEquals(key, extra(last("DOWNLOADED"), "FROM_URI"));
        assertTrue(AudioCacheService.getCacheMap("other.cache").isCached(key));
        assertTrue(app.getFileStreamPath("other.cache").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundControllerReadsAndUpdatesItemsAndReportsStatus() {
        // onBind returns a ServiceBinder whose service is the controller interface the test
        // drives.
        AudioCacheController cache = ((ServiceBinder<AudioCacheController>) service.onBind(new Intent())).getService();
        List<String> changes = new ArrayList<>();
        // Records each listener call as "key STATUS" so that the order of status changes can be
        // compared.
        cache.setStatusListener((key, status) -> changes.add(key + " " + status));
        String key = url("/bound.mp3");

        // Starting a download already assigns the item a path inside the cache directory, and that
        // path maps back to the same key.
        assertTrue(cache.startDownload(key, false, false, null));
        assertTrue(cache.isItemDownloading(key));
        assertEquals(cache.getCacheDirectory(), new File(cache.getItemPath(key)).getParent());
        assertEquals(key, cache.getItemKey(cache.getItemPath(key)));

        // Neither the progress-only update nor setItemDownloaded adds an entry to the expected
        // list, so only status changes reach the listener.
        cache.setItemProgressStatus(key, 40, CacheItem.Status.DOWNLOADING);
        cache.setItemProgress(key, 60);
        assertEquals(60, cache.getItem(key).progress);
        cache.setItemStatus(key, CacheItem.Status.ERROR);
        assertFalse(cache.isItemDownloading(key));
        cache.setItemDownloaded(key, true);
        assertTrue(cache.isCached(key));

        // Idles before checking so that any posted listener calls and STATUS_CHANGE broadcasts
        // have arrived.
        idle();
        assertEquals(List.of(key + " QUEUED", key + " DOWNLOADING", key + " ERROR"), changes);
        assertEquals("ERROR", last("STATUS_CHANGE").getStringExtra("com.example.audioplayer.music.extra.STATUS"));
        assertEquals(key, extra(last("STATUS_CHANGE"), "FILE"));
        // An unknown key yields an item with an empty key rather than null.
        assertEquals("", cache.getItem(url("/unknown.mp3")).key);
    }

    @Test
    public void fullCacheDeletesTheLeastRecentlyUsedItemsFile() throws IOException {
        File directory = new File(service.getCacheDirectory());
        File folder = writeFile(new File(directory, "folder/inside"), "x").getParentFile();
        // Fills the map with 1024 entries, key0 to key1023, each backed by a file except key1,
        // whose path is a non-empty folder.
        for (int i = 0; i < 1024; i++) {
            File file = i == 1 ? folder : writeFile(new File(directory, "track" + i), "audio");
            service.cacheMap.setPath("key" + i, file.getPath());
        }
        // Reading key0 marks it as recently used, which leaves key1 the least recently used.
        service.getItem("key0");

        // key1 is the least recently used; its folder can't be deleted.
        service.cacheMap.setPath("key1024", new File(directory, "track1024").getPath());
        idle();
        assertEquals("key1", extra(last("ERROR"), "FILE"));
        // The map is back to 1024 entries, although key1's folder could not be deleted and that
        // failure was reported with key1 as FILE.
        assertEquals(1024, service.cacheMap.items().size());

        // The next addition evicts key2, now the least recently used, and deletes its file, while
        // key0, read earlier, keeps its file.
        service.cacheMap.setPath("key1025", new File(directory, "track1025").getPath());
        idle();
        assertTrue(new File(directory, "track0").exists());
        assertFalse(new File(directory, "track2").exists());
        assertEquals("key2", extra(last("DELETED"), "FROM_URI"));
    }
}

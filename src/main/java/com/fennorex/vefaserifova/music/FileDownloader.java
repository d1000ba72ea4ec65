/*
 * Downloads one file per queued intent on the IntentService worker thread. onHandleIntent opens
 * the connection and rejects HTTP errors and listed content types. It then copies the body,
 * sending a broadcast as each chunk arrives, and ends with DOWNLOADED, CANCELLED or ERROR after
 * the first DOWNLOADING. Every broadcast is built by result, so each carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. The cancelled flag, set from onDestroy on the main thread, is the only
 * state shared between threads.
 */
package com.fennorex.vefaserifova.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, replacing that file, and reports DOWNLOADING, PROGRESS,
 * then DOWNLOADED, ERROR or CANCELLED as local broadcasts. Stopping the service cancels the
 * download in progress.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile so the copy loop on the worker thread sees the write from onDestroy on the main
     * thread. It is never reset, so once set it cancels every later request in this instance.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // DOWNLOADING is sent before connecting, so receivers hear of the request even when
        // connecting fails.
        broadcaster.sendBroadcast(result(intent, "com.example.audioplayer.music.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.audioplayer.music.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.audioplayer.music.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // getResponseCode performs the request. Any 4xx or 5xx status becomes an IOException
            // and so an ERROR broadcast.
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioplayer.music.extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters and in lower case: text/html;
            // charset=utf-8 matches an entry text/html. List entries must be lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length; it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            // A 64 KiB buffer. Each read, however small, produces one PROGRESS broadcast.
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra("com.example.audioplayer.music.extra.TO_PATH"))) {
                int count;
                // cancelled is checked before each read, so a cancel takes effect within one
                // buffer and the partial file stays at TO_PATH.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // A running total: after reads of 65536 and 1000 bytes it is 66536.
                    progress += count;
                    Intent progressIntent = result(intent, "com.example.audioplayer.music.FileDownloader.broadcast.PROGRESS");
                    progressIntent.putExtra("com.example.audioplayer.music.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.example.audioplayer.music.extra.TOTAL_BYTES", total);
                    broadcaster.sendBroadcast(progressIntent);
                }
            }
            // This check runs after the streams have closed, so the file is closed before
            // CANCELLED is sent.
            if (cancelled) {
                broadcaster.sendBroadcast(result(intent, "com.example.audioplayer.music.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            Intent downloaded = result(intent, "com.example.audioplayer.music.FileDownloader.broadcast.DOWNLOADED");
            downloaded.putExtra("com.example.audioplayer.music.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioplayer.music.extra.AUTOPLAY", false));
            // The autoplay extras are copied only onto DOWNLOADED.
            downloaded.putExtra("com.example.audioplayer.music.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.example.audioplayer.music.extra.AUTOPLAY_INTENT"));
            broadcaster.sendBroadcast(downloaded);
        } catch (IOException e) {
            Intent error = result(intent, "com.example.audioplayer.music.FileDownloader.broadcast.ERROR");
            // This carries the exception's message, for example "HTTP 404 Not Found" from the
            // status check.
            error.putExtra("com.example.audioplayer.music.extra.ERROR_MESSAGE", e.getMessage());
            broadcaster.sendBroadcast(error);
        } finally {
            // Runs on every path, including the early return after CANCELLED.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A broadcast of this downloader carrying the extras that name the download.
     */
    private static Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.music.extra.FROM_URI", request.getStringExtra("com.example.audioplayer.music.extra.FROM_URI"));
        intent.putExtra("com.example.audioplayer.music.extra.TO_PATH", request.getStringExtra("com.example.audioplayer.music.extra.TO_PATH"));
        intent.putExtra("com.example.audioplayer.music.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.audioplayer.music.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}

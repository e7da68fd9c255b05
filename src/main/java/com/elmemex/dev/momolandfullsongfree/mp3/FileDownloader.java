/*
 * Each start request is queued as one job on a single worker thread, so downloads run one after
 * another in arrival order. A CANCEL is recorded in cancelTimes at once on the calling thread,
 * before its job is queued, and the worker checks that map before a download starts and before it
 * writes each chunk. Every download sends DOWNLOADING and then ends in exactly one of DOWNLOADED,
 * CANCELLED or ERROR, except when it is cancelled or skipped before it begins. Each reply is built
 * by reply() from a copy of the request's extras.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI to the file TO_PATH, one request at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME ...).
 * The request sends ACCEPT_HEADER as its Accept header; an answer that is not 2xx or whose type is
 * in UNACCEPTABLE_MIME_TYPES is an ERROR. Without OVERWRITE an existing TO_PATH is kept and
 * reported as DOWNLOADED. CANCEL drops the downloads of FROM_URI requested up to its TIMESTAMP,
 * also one already running; a dropped download leaves no file.
 */
public class FileDownloader extends Service {
    /**
     * Reply actions are BROADCAST plus a state name, e.g.
     * "com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.PROGRESS".
     */
    private static final String PREFIX = "com.elmemex.dev.momolandfullsongfree.mp3.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Limits PROGRESS broadcasts to at most one per 250 ms, however small the chunks are.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * cancelTimes is written on the main thread and read on this worker, which is why it is a
     * ConcurrentHashMap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The latest CANCEL time of each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = ACTION_CANCEL.equals(intent.getAction());
        // A CANCEL without TIMESTAMP counts as made now, so it drops every download of that uri
        // requested up to this moment.
        if (cancel) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // Every request queues a job, so the service stops once the last one has run.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    download(intent);
                }
                // stopSelf(startId) stops the service only when startId is the latest start, so a
                // request that arrives while this job runs keeps the service alive.
                stopSelf(startId);
            }
        });
        // A killed service is not restarted, so jobs still queued at that point are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Jobs already queued still run, but no new ones are accepted.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * A cancel applies when its time is at or after the request's. For example, a request at 1000
     * is dropped by a cancel at 1500, but a new request at 2000 is not. Requests without TIMESTAMP
     * count as 0, so any recorded cancel of their uri drops them.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Because the cancel time was stored before this job ran, a download cancelled while it
        // waited in the queue ends here without any network use.
        if (isCancelled(uri, timestamp)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        // An existing file without OVERWRITE is never fetched, whatever it holds.
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(reply(request, "DOWNLOADED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));

        HttpURLConnection connection = null;
        // writing marks that FileOutputStream may have created or truncated TO_PATH. An error
        // before that point leaves an existing file untouched.
        boolean writing = false;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the class digit: 206 gives 2 and is accepted, while 304 gives
            // 3 and is an ERROR.
            if (code / 100 != 2) {
                sendError(request, code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Drops parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg". A missing
            // type becomes "".
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null) {
                for (String mime : unacceptable) {
                    if (mime.equalsIgnoreCase(type)) {
                        sendError(request, type);
                        return;
                    }
                }
            }

            // This is -1 when the server gives no length, and it is sent as TOTAL_BYTES as is.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgress = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel takes effect before the next chunk is written, so at most one
                    // buffer of data is fetched after it.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        send(reply(request, "PROGRESS")
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The streams are already closed by try-with-resources, so the partial file is deleted
            // only once it is closed.
            if (cancelled) {
                file.delete();
                send(reply(request, "CANCELLED"));
            } else {
                send(reply(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // The IOException may come from connecting, reading or writing. Once writing has
            // begun, the partial file is removed so that no truncated TO_PATH remains.
            if (writing) {
                file.delete();
            }
            // A null message becomes the text "null".
            sendError(request, String.valueOf(e.getMessage()));
        } finally {
            // This also runs on the early returns for a bad code or type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because every category of an intent
        // must appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers tell replies apart by FROM_URI and TO_PATH
        // and act on AUTOPLAY.
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String reason) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        // ERROR_MESSAGE is the download_failed string filled with the uri and the reason, e.g.
        // "404 Not Found" or a MIME type.
        send(reply(request, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.download_failed, uri, reason)));
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }
}

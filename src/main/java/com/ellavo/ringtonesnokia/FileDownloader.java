/*
 * Fetches one HTTP resource per queued request into a ".part" file beside the target, then renames
 * it into place, announcing each stage with broadcasts restricted to this package. onStartCommand
 * runs on the main thread and onHandleIntent on the service's single worker thread. They share
 * activeUri and cancelledUri, which is how a cancel reaches a transfer already under way. A cancel
 * request is queued like any other, but onHandleIntent drops it.
 */
package com.ellavo.ringtonesnokia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL for the uri being downloaded stops it at once.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.ellavo.ringtonesnokia.extra.";
    private static final String CANCEL = "com.ellavo.ringtonesnokia.FileDownloader.action.CANCEL";
    /**
     * Set only while a transfer runs, so a cancel is recorded only for the uri being fetched at
     * that moment.
     */
    private volatile String activeUri;
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seen on the main thread, so a running transfer can be stopped; the queue only drops it.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel for a uri that is merely queued is not recorded, so that request still runs
            // when its turn comes.
            if (uri != null && uri.equals(activeUri)) {
                cancelledUri = uri;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String path = intent.getStringExtra(EXTRA + "TO_PATH");
        final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        if (uri == null || path == null) {
            broadcastError(uri, "Nothing to download");
            return;
        }
        final File target = new File(path);
        // An existing non-empty target counts as done unless OVERWRITE is set, and DOWNLOADED is
        // sent without any request. An empty file is fetched again.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.length() > 0) {
            broadcast("DOWNLOADED", uri, path, autoplay);
            return;
        }
        activeUri = uri;
        // Cleared here so that a cancel left over from an earlier transfer of the same uri does
        // not stop this one.
        cancelledUri = null;
        broadcast("DOWNLOADING", uri, path, autoplay);
        getExternalCacheDir();
        target.getParentFile().mkdirs();
        // Bytes go to path + ".part", and only a complete, uncancelled copy is renamed to the
        // target, so the target never holds a partial file.
        final File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            connection.setRequestProperty("Accept", accept != null ? accept : "*/*");
            int code = connection.getResponseCode();
            // Any 2xx status passes: 206 / 100 = 2 passes, while 304 / 100 = 3 raises an error.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before the check, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel takes effect at the next chunk, or when
                    // a stalled read times out after 30 s. The chunk just read is discarded.
                    if (uri.equals(cancelledUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (uri.equals(cancelledUri)) {
                part.delete();
                broadcast("CANCELLED", uri, path, autoplay);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", uri, path, autoplay);
            } else {
                throw new IOException("Unable to write " + path);
            }
        } catch (IOException e) {
            // Any I/O failure, including a failed rename, removes the part file and sends ERROR
            // with the exception's message.
            part.delete();
            broadcastError(uri, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in every outcome so a later cancel cannot match a finished transfer.
            activeUri = null;
        }
    }

    /**
     * Each result broadcast carries the uri, path and autoplay flag, so a receiver can match it to
     * the request it made.
     */
    private void broadcast(String name, String uri, String path, boolean autoplay) {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", path);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String uri, String message) {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}

/*
 * An IntentService that handles one download per request on its worker thread. It checks the HTTP
 * status and content type, streams the body into a .part file next to the target while
 * broadcasting progress, then renames that file into place. Every outcome is a local broadcast
 * carrying the request's own extras, so receivers can match answers to requests; failures also
 * carry ERROR_MESSAGE.
 */
package com.Solvirix.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED or
 * ERROR. Each broadcast carries the request's extras. The file only appears once it is whole;
 * a file already there is kept and reported as downloaded unless OVERWRITE is set.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.example.newsongs.extra.";
    /**
     * Bytes received between two progress broadcasts.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Writing to a separate .part file keeps a cut-off download from ever looking like a
        // finished one at TO_PATH.
        File part = new File(to.getPath() + ".part");
        broadcast(request, "DOWNLOADING");
        // DOWNLOADING is sent even when the existing file is kept, so receivers always see it
        // before DOWNLOADED.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && to.exists()) {
            broadcast(request, "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any final status other than 200 goes to the catch block as an IOException.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // the entries in the list must be lower case to match.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength returns -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // With full 8192-byte reads and 150000 bytes in all, reports go out at 65536
                    // and 131072, then once more at 150000 after the loop.
                    if (progress - reported >= PROGRESS_STEP) {
                        reported = progress;
                        broadcastProgress(request, progress, total);
                    }
                }
            }
            // This final report always carries the full byte count, even for a download smaller
            // than one step.
            broadcastProgress(request, progress, total);
            // A false result from renameTo is turned into an error, so the .part file is removed.
            if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            // Any partial file is removed before ERROR is sent; the finally block closes the
            // connection on every path.
            part.delete();
            LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, "ERROR")
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, what));
    }

    private static Intent answer(Intent request, String what) {
        return new Intent("com.example.newsongs.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }
}

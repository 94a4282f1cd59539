/*
 * Each start request runs on the service's worker thread, one after another. onHandleIntent opens
 * the connection, rejects error statuses and listed content types, streams the body into a sibling
 * part file, then renames that file over the target. Every stage goes out through result(), which
 * stamps the request's extras onto a named broadcast, so a receiver can tell one download from
 * another. A PROGRESS broadcast follows each chunk read, and the connection is disconnected
 * whatever the outcome.
 */
package com.mivorio.dev717264.app897257;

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

/**
 * Fetches one URI per start over HTTP(S), off the main thread, into EXTRA_TO_PATH, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR as local broadcasts. Each result carries the extras
 * it was started with.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev717264.app897257.FileDownloader.broadcast.";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev717264.app897257.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev717264.app897257.extra.TOTAL_BYTES";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Builds the broadcast for one stage: BROADCAST plus the stage name, in the default category,
     * carrying every extra of the request.
     */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Precondition: EXTRA_TO_PATH is set; new File(null) throws before the try is reached, so
        // that case gets no ERROR broadcast.
        File toFile = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The body goes to a part file first, so a failure leaves no partial file and an earlier
        // copy is only replaced by a complete one.
        File partFile = new File(toFile.getPath() + ".part");
        broadcastManager.sendBroadcast(result(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            // Any status of 400 or above throws, so it ends in ERROR with the code and reason
            // phrase as text.
            if(connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, with parameters cut and lower-cased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the listed types must be lower case to
            // match. With no header or no list, nothing is rejected.
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the length is unknown; the max below then reports the bytes read so
            // far as the total, so the total is never below the progress (unknown length after
            // 16384 bytes gives total 16384).
            long totalBytes = connection.getContentLengthLong();
            long bytes = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                // read gives -1 at end of stream, which ends the loop.
                for(int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    Intent progress = result(request, "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, Math.max(totalBytes, bytes));
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // A failed rename throws, so the catch removes the part file and ERROR goes out
            // instead of DOWNLOADED.
            if(!partFile.renameTo(toFile)) throw new IOException("Unable to write " + toFile);
            broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
        } catch(Exception e) {
            // Its result is ignored, since the part file may not exist yet when the failure came
            // before the stream opened.
            partFile.delete();
            Intent error = result(request, "ERROR");
            // toString gives the exception's class name and message, e.g. "java.io.IOException:
            // HTTP 404 Not Found".
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if(connection != null) connection.disconnect();
        }
    }
}

/*
 * Fetches one uri per request on the worker thread and streams it into a temporary file beside the
 * destination. The temporary file is renamed over TO_PATH only after the whole body has arrived,
 * so TO_PATH never holds a partial file. DOWNLOADING is sent first. HTTP error codes and listed
 * content types are then refused before any bytes are written. Every reply carries the request's
 * extras, so listeners can tell replies apart by FROM_URI or TO_PATH.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH plus TEMP_SUFFIX, which becomes TO_PATH when the
 * download is complete. Replies DOWNLOADING, PROGRESS (at most twice a second), DOWNLOADED,
 * CANCELLED (the service stopped mid-download, and the temp file goes) or ERROR with
 * ERROR_MESSAGE.
 */
public class FileDownloader extends AudioCacheWorker {
    /**
     * AudioCacheMap.getTempPath adds the same suffix, so both agree on the name of the partial
     * file.
     */
    static final String TEMP_SUFFIX = ".tmp";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH"));
        File tempFile = new File(file.getPath() + TEMP_SUFFIX);
        // Without OVERWRITE, an older file stays at TO_PATH until the new one replaces it.
        if (intent.getBooleanExtra("com.renverix.ROCKSTAR.DaBaby.extra.OVERWRITE", false)) {
            // delete returns false when no file exists, and that result is ignored.
            file.delete();
        }
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet. getResponseCode below is what sends the
            // request.
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // HttpURLConnection follows same-protocol redirects by default, so only 4xx and 5xx
            // codes reach this branch. For example, a 404 gives "HTTP 404" followed by the
            // server's reason phrase.
            if (responseCode >= 400) {
                sendError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                    "com.renverix.ROCKSTAR.DaBaby.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is checked, after trimming. For example,
            // "text/html; charset=utf-8" is checked as "text/html". The comparison is exact and
            // case-sensitive.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // This is -1 when the server sends no length or the length exceeds the int range.
            // Listeners must expect -1 in TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            // With an initial value of 0, the first chunk normally sends a PROGRESS reply right
            // away.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked only between reads, so a read that is blocked waiting on
                // the network delays it.
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled) {
                        // The stream is closed before the delete. The finally block closes it
                        // again, which FileOutputStream allows.
                        out.close();
                        tempFile.delete();
                        send(reply(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = SystemClock.uptimeMillis();
                    // For example, with chunks at 200 ms and 600 ms after the last report, the
                    // first is skipped and the second reports all bytes so far. The final chunk
                    // may go unreported before DOWNLOADED.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progressIntent = reply(intent, "PROGRESS");
                        progressIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.TOTAL_BYTES", total);
                        send(progressIntent);
                    }
                }
            } finally {
                in.close();
                // Closing out flushes the last bytes to the temporary file before the rename.
                out.close();
            }
            // renameTo signals failure by returning false. Turning that into an IOException sends
            // it to the catch block, which deletes the temporary file and replies ERROR.
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Also reached for a malformed URL, since MalformedURLException is an IOException, and
            // for an unreachable host.
            tempFile.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String errorMessage) {
        Intent errorIntent = reply(request, "ERROR");
        // The message is added on top of the copied request extras, so the reply still carries
        // FROM_URI and TO_PATH.
        errorIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.ERROR_MESSAGE", errorMessage);
        send(errorIntent);
    }
}

/*
 * Deletes files on an AsyncTask background thread, then calls the callback on the main thread with
 * the combined result.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then reports on it whether every one
 * of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= still deletes every path after a failure. For example, paths a and b with b
            // missing give true & false = false, but a is still removed. An empty path list gives
            // true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Called on the main thread. The task needs a non-null callback.
        callback.onFinished(success);
    }
}

/*
 * Handles one load request at a time on the worker thread. It builds a new map of the default
 * size, fills it from the named app file, publishes it through AudioCacheService.registerCache,
 * and then broadcasts the outcome.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file FILENAME into a new map and registers it under that name. Replies LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, with FILENAME and MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
        String result = "CANCELLED";
        // A stop that arrives before this request runs skips the read, but a reply is still sent.
        if (!cancelled) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cache.load(this, filename);
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        send(reply(intent, result));
    }
}

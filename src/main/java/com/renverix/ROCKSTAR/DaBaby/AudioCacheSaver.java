/*
 * Handles a save request on the worker thread while in the foreground. It finds the map registered
 * under the requested name, writes it to the app file of that same name, and broadcasts the
 * outcome.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file. Replies
 * SAVED, CANCELLED or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called as soon as the service is created, before any request is handled.
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR also covers a name with no registered map. In that case nothing is written.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(reply(intent, result));
    }
}

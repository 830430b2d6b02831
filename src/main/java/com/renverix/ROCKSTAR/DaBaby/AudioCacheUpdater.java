/*
 * Records a finished download in a named cache file while running in the foreground. If a map is
 * registered under that name, that live map gets the entry, so memory and file agree. Otherwise
 * the file is read into a temporary map, the entry is added, and the map is written back, leaving
 * the registered maps unchanged.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in the cache file AUDIO_CACHE_FILENAME: the map
 * registered under that name, else the one in the file, else a new one, gets KEY cached and
 * DOWNLOADED at PATH and is written to the file. Replies SAVED, CANCELLED or ERROR, with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns here without a reply.
        if (!"com.renverix.ROCKSTAR.DaBaby.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.KEY");
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                // A map created here is never registered. Only the file receives this entry.
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        // Loading first keeps the entries already in the file. Without this step,
                        // the save below would replace the file with this single entry.
                        cache.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // a new map then starts the file
                    }
                }
                cache.setPath(key, intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.PATH"));
                cache.setCached(key, true);
                // The path and cached flag are set before the status, so a status listener on a
                // registered map sees them already in place.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        send(reply(intent, result));
    }
}

/*
 * Gives the cache services a common shape. IntentService queues start requests and runs
 * onHandleIntent for each one in turn. Subclasses build their answer with reply and deliver it
 * with send. Services that must run in the foreground call startForeground from onCreate. Replies
 * go through LocalBroadcastManager, so only receivers in this process see them.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the audio cache's helper services. Requests run in turn on one worker thread. Each reply
 * is a local broadcast named after the service class plus ".broadcast." and the result, and
 * carries the request's extras back. cancelled is set when the service is stopped, so that a
 * request still running can end early.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    /**
     * For services started with startForegroundService, on the channel that AudioCacheService
     * creates.
     */
    void startForeground() {
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    Intent reply(Intent request, String result) {
        // getClass() is the running subclass. For example, a FileDownloader reply of DOWNLOADED
        // gets an action ending in "FileDownloader.broadcast.DOWNLOADED", preceded by the package
        // name.
        Intent reply = new Intent(getClass().getName() + ".broadcast." + result);
        // An IntentFilter matches an intent only if it lists every category the intent has, so
        // receivers must add CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, so FILENAME, FROM_URI, TO_PATH and others return
        // without being named here.
        reply.putExtras(request);
        return reply;
    }

    void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a request still running sees the flag as early as
        // possible.
        cancelled = true;
        super.onDestroy();
    }
}

/*
 * Keeps a map of downloaded audio files keyed by their source uri and drives the downloads, saves
 * and loads of that map through separate started services, reporting every change as a local
 * broadcast. Work starts in downloadFile, deleteCached and the actions handled by onStartCommand.
 * The four inner receivers then react to the helper services' broadcasts by updating cacheMap, the
 * pendingDownloads set and the activeDownloads counter, and they drop the foreground notification
 * once the counter reaches zero. Maps are handed to the saver and loader through a static registry
 * keyed by cache filename, while savingFilename and loadingFilename keep a second save or load of
 * the same file from starting while one runs. onCreate must run before any download or broadcast,
 * because it creates the broadcast manager, the notification manager and the receivers.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheProvider by forwarding item calls to cacheMap, the map currently in use.
 * While cacheMap is null, the getters return false, an empty string or CacheItem.empty() instead
 * of failing.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * Static registry of maps by cache filename, shared by every instance of the service. It stays
     * null until the first registerCache call, so getCache returns null before then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns true when the uri is already pending, already cached with its file on disk, or newly
     * handed to FileDownloader. Returns false when there is no map, the url is empty or storage is
     * missing. The transfer itself happens in FileDownloader, and its outcome comes back through
     * FileDownloaderReceiver. Example: two calls with the same url queue it once, leave
     * activeDownloads at 1, and both return true.
     */
    public final boolean downloadFile(String url, boolean isOverwriting,
                                      boolean isAutoPlaying, PendingIntent autoPlayIntent) {
        if (isPending(url)) {
            return true;
        }

        // Every call that gets past the pending check raises activeDownloads and puts the service
        // in the foreground, before the arguments are checked; a call that starts no download
        // lowers the count again. A repeated request for a pending uri returns true without
        // touching the count.
        boolean downloading = true;
        // The builder is shared, so the blank content text clears the file name left by an earlier
        // download's progress updates before this download shows its own.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap == null || url == null || url.length() <= 0) {
            downloading = false;
        } else {
            // Takes the shortcut only when overwriting is off and the file really exists. A map
            // entry whose file is gone falls through and is downloaded again. The shortcut marks
            // the item READY, broadcasts ALREADY_IN_CACHE and releases the foreground count raised
            // above, since no download starts.
            if (!isOverwriting && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    stopForegroundNotification();
                    return true;
                }
            }

            // Without storage nothing is queued and false is returned.
            if (!Storage.isAvailable()) {
                downloading = false;
            } else {
                // QUEUED is recorded before FileDownloader is started, so the item never shows a
                // stale status while the download is in flight.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                String cacheDir = cacheMap.getDirectory();
                File dir = new File(cacheDir);
                // The directory, with its parents, must exist before the downloader writes into
                // it. The return value is not checked, so an already existing directory passes
                // through.
                dir.mkdirs();

                // The new path is stored in the map first, so the TO_PATH extra below reads it
                // back through getPath and matches what the map holds.
                String tempPath = cacheMap.createPath(url);
                cacheMap.setPath(url, tempPath);

                Intent localIntent = new Intent(this, FileDownloader.class);
                localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI",
                        url);
                localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH",
                        cacheMap.getPath(url));
                localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.ACCEPT_HEADER",
                        "audio/*");
                localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUTOPLAY",
                        isAutoPlaying);
                // FileDownloaderReceiver reads this same extra from the downloader's broadcasts
                // and compares it with currentFilename. That tells it whether a result belongs to
                // the selected map or must be handed to AudioCacheUpdater for another cache file.
                localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUDIO_CACHE_FILENAME",
                        this.currentFilename);
                long timestamp = System.currentTimeMillis();
                localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.TIMESTAMP",
                        timestamp);
                // The autoplay PendingIntent is attached only when given. The receivers send it
                // only if the AUTOPLAY extra is also true.
                if (autoPlayIntent != null) {
                    localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUTOPLAY_INTENT",
                            autoPlayIntent);
                }
                localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                localIntent.putStringArrayListExtra("com.renverix.ROCKSTAR.DaBaby.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(localIntent);

                // The uri is tracked only after the downloader is started. From then on, isPending
                // turns away repeat requests until a DOWNLOADED, CANCELLED or ERROR broadcast
                // removes it.
                trackPending(url);
            }
        }

        // Example: with no map, the count goes from 0 to 1 at the startForegroundNotification call
        // and back to 0 here, which also removes the notification.
        if (!downloading) {
            stopForegroundNotification();
        }
        return downloading;
    }

    /**
     * Name of the cache file the map in use is saved to and loaded from. It is empty until
     * selectCache runs, and SAVE_CACHE and LOAD_CACHE fall back to it when no filename extra is
     * given.
     */
    String currentFilename = "";
    /**
     * Wall-clock milliseconds of the last status change, successful load or merge.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from savingStartTime rather than from the moment a save is confirmed. Example: a save
     * starts at 1000, a status changes at 1500 and SAVED arrives at 2000; lastSaveTime becomes
     * 1000, which is below 1500, so the change still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Moment the save now tracked in savingFilename was started; it is copied into lastSaveTime
     * only when that save is confirmed.
     */
    private long savingStartTime;
    /**
     * File whose save is running, or empty when none is. startSaving refuses a second save of the
     * same name while it is set. It has no initializer and becomes empty in onCreate.
     */
    private String savingFilename;
    /**
     * File whose load is running, or empty when none is. loadCache refuses a second load of the
     * same name while it is set.
     */
    private String loadingFilename;
    /**
     * When non-empty at the end of a save, this file is loaded next. Starting that load, or
     * loading it directly, clears it.
     */
    private String pendingSaveFilename = "";

    /**
     * Attached to every map the service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast carrying a localized message with the
     * path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleteSuccess) {
            if (deleteSuccess) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built when the service object is constructed, with the default size. It gets its status
     * listener only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Each status change stamps lastChangeTime, which marks the cache as unsaved, then broadcasts
     * STATUS_CHANGE with the status name and uri. The change is also forwarded to the outside
     * listener when one is set.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent localIntent = new Intent();
            localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.STATUS", status.name());
            localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(localIntent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Optional second receiver of status changes; while it is null, only the broadcast is sent.
     */
    private AudioCacheProvider.StatusListener listener;
    /**
     * Number of downloads holding the foreground notification. Only startForegroundNotification
     * raises it. Every path that lowers it clamps it at zero and leaves the foreground when it
     * gets there, so extra decrements cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * The size of every map that the service and its helper services make.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call raises the count, even when a download is already running. All downloads share
     * one notification id, so later calls update the existing notification instead of adding
     * another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: with two downloads running, the count is 2. The first to finish leaves 1 and the
     * notification stays; the second leaves 0, and stopForeground(true) removes the notification.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * The set is created lazily and is null while empty, which is how isPending tells that nothing
     * is pending. Adding an uri that is already present changes nothing.
     */
    private void trackPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * True when a status change, load or merge happened after the start of the last save that
     * AudioCacheSaver confirmed. Both times start at zero, so a fresh service has nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so every progress update edits the same notification. The
     * "audio_cache" channel it posts to is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the map in use under currentFilename only when something changed since the last
     * confirmed save. An empty currentFilename is ignored by startSaving.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Returns the text after the last '/', and looks for '\\' only when there is no '/'. Examples:
     * "a/b/song.mp3" gives "song.mp3", "C:\\x\\s.ogg" gives "s.ogg", "song" comes back unchanged
     * and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) { return ""; }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Like every broadcast here, it goes through localBroadcastManager, so only receivers in this
     * process get it, and onCreate must have run first. It tells listeners that a requested uri
     * was served from the cache without a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI",
                fromUri);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH",
                toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent when FileDownloader reports that a transfer has begun, with the source uri and target
     * path.
     */
    private void broadcastDownloading(String uri, String path) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI", uri);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent when a download into the current map completes, and again when AudioCacheUpdater
     * confirms a download recorded for another cache file.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI", uri);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI", uri);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used for failed saves and loads, and for downloader errors that carry no message. FILE is
     * left empty, so listeners cannot tell which item failed.
     */
    void broadcastError() {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    // the downloader's error message is passed on in the FILE extra
    private void broadcastError(String errorMessage) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Unlike the other ERROR broadcasts, this one carries the uri in FILE and a readable message
     * in ERROR_MESSAGE. Delete failures use it.
     */
    void broadcastErrorMessage(String file, String errorMessage) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILE", file);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent after a plain load selects the map, or after a merge-and-delete load merges it.
     */
    void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent for both cancelled saves and cancelled loads; the filename is the only thing that tells
     * them apart.
     */
    void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent only when AudioCacheSaver confirms the save that savingFilename tracks.
     */
    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * A null or empty filename is ignored, a null cache removes the entry, and any other cache
     * replaces what was stored under that name. The ConcurrentHashMap rejects null keys and
     * values, and these checks keep both out.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Records "notfound_" plus the filename as true in the private "AudioCacheService"
     * preferences. apply writes the value in the background. An empty or null filename records
     * nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Like the other item methods below, this forwards to cacheMap and does nothing while there is
     * no map.
     */
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void updateItem(String uri, int priority, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.update(uri, priority, status);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * The flag is passed to cacheMap.setCached.
     */
    public final void setItemLocked(String uri, boolean isLocked) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, isLocked);
        }
    }

    /**
     * Returns true once the uri is non-empty, storage is available and the map says it is cached,
     * whether or not a file is then removed. The file is deleted in a FileDeleteTask and the
     * outcome arrives through its callback. If the file is already gone, the map is updated at
     * once and no DELETED broadcast is sent.
     */
    public final boolean deleteCached(final String uri) {
        boolean deleting = false;

        if (cacheMap != null) {
            if (uri != null &&
                    uri.length() > 0 &&
                    Storage.isAvailable() &&
                    cacheMap.isCached(uri)) {
                deleting = true;

                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        // On success, the cached flag is cleared and the item reset to READY
                        // before DELETED is broadcast, so anyone reacting to the broadcast sees
                        // the updated map.
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
            }
        }

        return deleting;
    }

    public final boolean isCached(String uri) {
        boolean cached = false;

        if (cacheMap != null) {
            cached = cacheMap.isCached(uri);
        }

        return cached;
    }

    /**
     * Returns CacheItem.empty() rather than null while there is no map.
     */
    public final CacheItem getItem(String uri) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(uri);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean containsItem(String uri) {
        boolean contains = false;

        if (cacheMap != null) {
            contains = cacheMap.contains(uri);
        }

        return contains;
    }

    public final String getCacheDirectory() {
        String cacheDirectory = "";

        if (cacheMap != null) {
            cacheDirectory = cacheMap.getDirectory();
        }

        return cacheDirectory;
    }

    public final String getCachePath(String uri) {
        String cachePath = "";

        if (cacheMap != null) {
            cachePath = cacheMap.getPath(uri);
        }

        return cachePath;
    }

    public final String getTempPath(String uri) {
        String tempPath = "";

        if (cacheMap != null) {
            tempPath = cacheMap.getTempPath(uri);
        }

        return tempPath;
    }

    /**
     * Shortcut for a plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Safe with a null uri and a null set; a null set means nothing is pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Ignores an empty name, a null map and a file that is already being saved. The map is
     * registered under the filename before AudioCacheSaver starts, so getCache(filename) can
     * return it. Example: while "a" is saving, a second save of "a" is dropped, but a save of "b"
     * replaces savingFilename, and a later SAVED for "a" is then ignored by the receiver.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME",
                    filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            // On Android O and later, this goes through startForegroundService, which requires the
            // started service to call startForeground itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }

        return cache;
    }

    /**
     * Ignores an empty name and a file whose load is already running. Starting a load of the file
     * queued in pendingSaveFilename clears that queue entry, because its load is now under way.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME",
                        filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingSaveFilename)) {
                    pendingSaveFilename = "";
                }
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current, is registered, and
     * a load starts. The loader's LOADED broadcast later calls this method again with setAsCurrent
     * true. With a registered map, the listeners are attached and the map becomes current. When
     * setAsCurrent is true, the previous map's entries are first merged into it; when false, they
     * are not carried over.
     */
    final void selectCache(String filename, boolean setAsCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            int cacheSize = getDefaultCacheSize();
            cacheMap = new AudioCacheMap(cacheSize, mapListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;
            if (setAsCurrent && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Handles a merge-and-delete load. Returns false for an empty name, for the current file, or
     * when nothing is registered under the name. Example: with current "main" and loaded "old",
     * the old map absorbs main's entries and becomes cacheMap. The registry then maps "main" to
     * it, the old file in the app's private files is deleted in the background, notfound_old is
     * recorded, and "old" leaves the registry.
     */
    private boolean mergeCache(String filename) {
        boolean merged = false;
        AudioCacheMap cache;

        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                cache = getCache(filename);
                if (cache != null) {
                    merged = true;
                    cache.deleteListener = mapListener;
                    cache.statusListener = statusListener;
                    // The direction matters: entries of the map in use go into the loaded map, and
                    // it is the loaded map that is kept.
                    if (cache != cacheMap && cacheMap != null) {
                        cache.merge(cacheMap);
                    }
                    cacheMap = cache;
                    // The merged map is re-registered under the current file's name, so the next
                    // save of currentFilename writes the merged content.
                    registerCache(currentFilename, cacheMap);
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask deleteTask
                                = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onFinished(boolean success) {
                            }
                        });
                        // The delete result is not used; the callback is empty.
                        deleteTask.execute(path);
                    }
                    markNotFound(this, filename);
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }

        return merged;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Uris whose downloads are in flight. The removal paths set it back to null whenever it
     * empties.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created in onCreate; every broadcast method depends on it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Handles FileDownloader's broadcasts. A result counts when its AUDIO_CACHE_FILENAME equals
     * currentFilename or when its uri is already in the map in use; anything else is ignored,
     * except for the DOWNLOADED handoff further down.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Notification notification;
            String filename = intent.getStringExtra(
                    "com.renverix.ROCKSTAR.DaBaby.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null &&
                    filename.equals(currentFilename));
            boolean decrement = true;
            String uri;
            String path;

            if ("com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.DOWNLOADING".equals(
                    action)) {
                uri = intent.getStringExtra(
                        "com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        path = intent.getStringExtra(
                                "com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH");
                        cacheMap.setStatus(uri,
                                CacheItem.Status.DOWNLOADING);
                        // Marks the uri pending even when this service did not queue it, so later
                        // isPending checks for this uri see it.
                        trackPending(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.DOWNLOADED".equals(
                    action)) {

                uri = intent.getStringExtra(
                        "com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        path = intent.getStringExtra(
                                "com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH");
                        // The cached flag is set before the status changes to DOWNLOADED.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The PendingIntent is sent only when AUTOPLAY is true and one was
                        // attached. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(
                                "com.renverix.ROCKSTAR.DaBaby.extra.AUTOPLAY",
                                false)) {
                            PendingIntent playIntent
                                    = intent
                                    .getParcelableExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The count is lowered only when the download belongs to the current file
                        // or its uri is pending. Example: a download for another cache file whose
                        // uri happens to be in the current map, but is not pending, leaves the
                        // count unchanged. isPending must be asked before the removal below, which
                        // would otherwise make it false.
                        if (!isCurrent && !isPending(uri)) {
                            decrement = false;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (decrement) {
                            activeDownloads--;

                            // When the last download ends, the cache is saved if it changed, and
                            // then the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        // All three values must be non-empty. The downloader's extras are copied
                        // as they are, and then the filename, KEY and PATH are added for
                        // AudioCacheUpdater.
                        String toPath
                                = intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.renverix.ROCKSTAR.DaBaby.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updateIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.KEY",
                                    uri);
                            updateIntent.putExtra("com.renverix.ROCKSTAR.DaBaby.extra.PATH",
                                    toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.PROGRESS".equals(
                    action)) {

                // Only the notification changes here: the file name and byte counts are shown in
                // the shared notification under the same id. The map and counters stay as they
                // are.
                uri = intent.getStringExtra(
                        "com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        long progress = intent.getLongExtra(
                                "com.renverix.ROCKSTAR.DaBaby.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.renverix.ROCKSTAR.DaBaby.extra.TOTAL_BYTES", 0);
                        path = intent.getStringExtra(
                                "com.renverix.ROCKSTAR.DaBaby.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            name = getFileName(path);
                        }
                        notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.CANCELLED".equals(
                    action)) {

                uri = intent.getStringExtra(
                        "com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The CANCELLED status is recorded first. The foreground count is released
                    // only for the current file or a pending uri, the same rule as for completed
                    // downloads.
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.ERROR".equals(
                    action)) {

                uri = intent.getStringExtra(
                        "com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The ERROR status is recorded first. The downloader's message is passed on
                    // when there is one; otherwise a bare ERROR is broadcast. The count is then
                    // released under the same rule as cancellations.
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.renverix.ROCKSTAR.DaBaby.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads recorded in another cache file. SAVED runs
     * autoplay and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR all release the
     * foreground count only if the uri is still pending, which guards against a second release
     * when FileDownloaderReceiver already dropped it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheUpdater.broadcast.SAVED".equals(
                    action)) {
                String uri
                        = intent.
                        getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.
                            getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.PATH");
                    if (intent.
                            getBooleanExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUTOPLAY",
                                    false)) {
                        PendingIntent playIntent
                                = intent.
                                getParcelableExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheUpdater.broadcast.CANCELLED".equals(
                    action)) {
                String uri
                        = intent.
                        getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheUpdater.broadcast.ERROR".equals(
                    action)) {
                String uri
                        = intent.
                        getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver's results. Broadcasts for any file other than savingFilename are
     * ignored. Each handled result clears savingFilename, so a new save of that file can start,
     * and then starts the load queued in pendingSaveFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheSaver.broadcast.SAVED".equals(
                    action)) {
                String filename = intent
                        .getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime. After a cancel or error it stays
                    // where it was, so the changes still count as unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingSaveFilename != null
                            && pendingSaveFilename.length() > 0) {
                        loadCache(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheSaver.broadcast.CANCELLED".equals(
                    action)) {
                String filename = intent
                        .getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingSaveFilename != null
                            && pendingSaveFilename.length() > 0) {
                        loadCache(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheSaver.broadcast.ERROR".equals(
                    action)) {
                String filename = intent
                        .getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingSaveFilename != null
                            && pendingSaveFilename.length() > 0) {
                        loadCache(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader's results. A merge-and-delete load goes to mergeCache and never
     * touches loadingFilename. A plain load is selected only if its file is still current;
     * otherwise it is dropped. Either way, the plain-load branch clears loadingFilename when the
     * name matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheLoader.broadcast.LOADED".equals(
                    action)) {
                String filename = intent
                        .getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
                boolean loaded = false;
                if (filename != null && filename.length() > 0) {
                    if (intent
                            .getBooleanExtra("com.renverix.ROCKSTAR.DaBaby.extra.MERGE_AND_DELETE", false)) {
                        loaded = mergeCache(filename);
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // If a map is registered under the filename, selectCache makes it
                            // current, attaches the listeners and merges the map in use into it.
                            selectCache(filename, true);
                            if (filename.equals(pendingSaveFilename)) {
                                pendingSaveFilename = "";
                            }
                            // The load is stamped as a change, so the merged result counts as
                            // unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheLoader.broadcast.CANCELLED".equals(
                    action)) {
                String filename = intent
                        .getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
                    action)) {
                String filename = intent
                        .getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
                // For merge-and-delete loads, a missing file is only recorded in preferences. For
                // plain loads, ERROR is reported only when the missing file is the load now
                // running.
                if (intent.getBooleanExtra("com.renverix.ROCKSTAR.DaBaby.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.renverix.ROCKSTAR.DaBaby.AudioCacheLoader.broadcast.ERROR".equals(
                    action)) {
                String filename = intent
                        .getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored. Plain-load errors count only for
                // the load now running.
                if (!intent.getBooleanExtra("com.renverix.ROCKSTAR.DaBaby.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * On Android O and later, this creates the "audio_cache" channel with low importance, hidden
     * on the lock screen and with no badge, lights or vibration. It then makes sure there is a
     * real map, attaches the status listener, and registers each receiver once. The saving and
     * loading names start empty when their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name
                    = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel
                    = new NotificationChannel(
                    "audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a missing one or the AudioCacheMap.EMPTY value.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            int cacheSize = getDefaultCacheSize();
            cacheMap = new AudioCacheMap(cacheSize, mapListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renverix.ROCKSTAR.DaBaby.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                    saverReceiver,
                    intentFilter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renverix.ROCKSTAR.DaBaby.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renverix.ROCKSTAR.DaBaby.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.renverix.ROCKSTAR.DaBaby.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    intentFilter);
        }
    }

    /**
     * Unregisters the receivers first, so no helper broadcast arrives during teardown. It then
     * saves if anything changed and detaches the listeners, so the map no longer calls back into
     * this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was emptied just above, so the startSaving guard cannot block a save of
        // the current file here. The map stays in the static registry through registerCache, even
        // after the field is cleared below.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action; any other action is ignored. START_NOT_STICKY asks the
     * system not to recreate the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String uri;
        // The filename defaults to currentFilename. Without ONLY_IF_CHANGED the save always runs,
        // subject to the guards in startSaving. With it, the save runs only when lastChangeTime is
        // later than lastSaveTime, and equal times skip it. An empty name on both sides is ignored
        // by startSaving.
        if (action.equals("com.renverix.ROCKSTAR.DaBaby.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            if (!intent.
                    getBooleanExtra("com.renverix.ROCKSTAR.DaBaby.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.renverix.ROCKSTAR.DaBaby.AudioCache.action.LOAD_CACHE")) {
            // The filename defaults to currentFilename, and loadCache ignores an empty result.
            String filename = intent.getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.renverix.ROCKSTAR.DaBaby.AudioCache.action.DOWNLOAD")) {
            uri = intent.
                    getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI");
            // The caller's OVERWRITE flag only decides whether downloadFile may serve the uri from
            // the cache instead of downloading it.
            boolean overwrite = intent.getBooleanExtra("com.renverix.ROCKSTAR.DaBaby.extra.OVERWRITE",
                    false);
            boolean autoplay
                    = intent.getBooleanExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUTOPLAY",
                    false);
            PendingIntent autoPlayIntent
                    = intent.getParcelableExtra("com.renverix.ROCKSTAR.DaBaby.extra.AUTOPLAY_INTENT");
            downloadFile(uri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.renverix.ROCKSTAR.DaBaby.AudioCache.action.DELETE")) {
            uri = intent
                    .getStringExtra("com.renverix.ROCKSTAR.DaBaby.extra.FROM_URI");
            deleteCached(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}

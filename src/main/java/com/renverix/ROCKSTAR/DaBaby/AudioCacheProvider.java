/*
 * Declares what a bound client can ask of the audio cache: start or delete downloads, change an
 * item's status, priority, progress or lock, and look up items, paths and the cache directory.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client reaches it through ServiceBinder.getService().
 */
public interface AudioCacheProvider {
    /**
     * Told of each status that AudioCacheMap.setStatus sets on a uri.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean downloadFile(String url, boolean isOverwriting, boolean isAutoPlaying,
                         PendingIntent autoPlayIntent);

    boolean download(String uri);

    boolean deleteCached(String uri);

    void setItemStatus(String uri, CacheItem.Status status);

    void updateItem(String uri, int priority, CacheItem.Status status);

    void setItemProgress(String uri, int progress);

    void setItemLocked(String uri, boolean isLocked);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    String getCacheDirectory();

    String getCachePath(String uri);

    String getTempPath(String uri);
}

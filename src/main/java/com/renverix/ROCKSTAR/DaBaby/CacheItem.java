/*
 * Holds the mutable state of one uri, which AudioCacheMap creates, updates and evicts. The public
 * fields are read and written directly, and an empty path means no file is assigned.
 */
package com.renverix.ROCKSTAR.DaBaby;

/**
 * One entry of an AudioCacheMap: where the file of a uri is stored and how its download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.READY;
    public boolean cached;
    public int progress;
    public int priority;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

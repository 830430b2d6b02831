/*
 * Keeps a CacheItem per uri in an access-ordered LinkedHashMap. Past a fixed size, it evicts the
 * least recently used entry and deletes that entry's file. Every lookup and setter is synchronized
 * on the map, so one map can be shared between threads, and setters create the item on first use
 * through item(). save and load store the map as tab-separated lines in iteration order, least
 * recently used first, so a reload keeps the same eviction order.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps audio uris to their CacheItems. Past its size the least recently used entry goes, and its
 * cached file is deleted. The saver, the loader and the updater keep a map in a file of the app's
 * files directory, one line an entry, least recently used first: uri, cached flag and path,
 * separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleteSuccess);
    }

    /**
     * A zero-size map. Any entry put into it is evicted at once by removeEldestEntry, because
     * size() is then 1, and its file is deleted if it exists.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * setStatus calls this while holding the map's lock, so the listener runs inside the lock.
     */
    public AudioCacheProvider.StatusListener statusListener;
    /**
     * The eviction code reads this field at eviction time, not at construction. Replacing it later
     * therefore affects later evictions.
     */
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener listener) {
        deleteListener = listener;
        // With the access-order flag set to true, every get, put and putAll moves the touched
        // entry to the end. The eldest entry is then the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each new insertion. For example, with size 2, adding a third uri
                // makes size() 3, which exceeds the limit, and the eldest entry is evicted.
                if (size() <= size) {
                    return false;
                }
                String path = eldest.getValue().path;
                File file = new File(path);
                // An empty path means no file was assigned. The listener is told only when a file
                // existed, and it receives whether the delete succeeded. The entry is dropped in
                // every case.
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Finds the entry or creates it. The get or put also marks the entry most recently used, and a
     * new entry may evict another. Callers already hold the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Even this read marks the uri most recently used, which changes the eviction order. An
     * unknown uri returns false and is not added.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Returns the stored item itself, so fields set on it change the map. An unknown uri gets a
     * new, detached CacheItem, and no entry is added.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Returns "" for an unknown uri without adding it. getTempPath relies on this.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    /**
     * An unknown uri is added here, which may evict the least recently used entry and delete its
     * file.
     */
    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * A file in getDirectory() named after the uri: different uris give different names.
     */
    public String createPath(String uri) {
        // A name-based UUID from the uri's UTF-8 bytes. The same uri always gets the same file
        // name, in every run.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The file that FileDownloader writes until the download is complete, or "" for no path.
     */
    public synchronized String getTempPath(String uri) {
        // The nested call is fine because synchronized locks are reentrant. For example, a path
        // ".../AudioCache/abc" gives ".../AudioCache/abc.tmp".
        String path = getPath(uri);
        return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    public String getDirectory() {
        // This is the shared public Music directory, outside the app's private files. It is usable
        // only while external storage is mounted, which Storage.isAvailable checks.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    /**
     * The listener is called on every set, even when the status is unchanged.
     */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * Priority is stored before setStatus, so the listener sees the item already updated.
     */
    public synchronized void update(String uri, int priority, CacheItem.Status status) {
        item(uri).priority = priority;
        setStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    /**
     * Takes in the other map's entries, which replace those here under the same uri.
     */
    public synchronized void merge(AudioCacheMap other) {
        // putAll adds the other map's entries in its iteration order, and each put may evict an
        // entry here. The CacheItem objects are shared, not copied, so both maps see later changes
        // to them.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Only uri, cached and path are written. Status, progress and priority come back as defaults
     * after a load. MODE_PRIVATE replaces any earlier file.
     */
    synchronized void save(Context context, String filename) throws IOException {
        Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.cached + "\t" + item.path + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Adds the entries of the file; FileNotFoundException when there is none.
     */
    synchronized void load(Context context, String filename) throws IOException {
        // Adds to the existing entries instead of clearing them. A line for a uri already present
        // overwrites its cached flag and path. openFileInput throws FileNotFoundException when the
        // file does not exist.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any further tabs inside the path field. A line with fewer
                // than two tabs stops the load, and the lines already read stay in the map.
                String[] fields = line.split("\t", 3);
                if (fields.length < 3) {
                    throw new IOException("Not an audio cache line: " + line);
                }
                CacheItem item = item(fields[0]);
                // parseBoolean gives true only for "true", in any case. Anything else gives false.
                item.cached = Boolean.parseBoolean(fields[1]);
                item.path = fields[2];
            }
        } finally {
            reader.close();
        }
    }
}

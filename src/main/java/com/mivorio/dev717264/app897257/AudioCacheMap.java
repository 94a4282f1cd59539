package com.mivorio.dev717264.app897257;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by URI, at most capacity of them. The least recently used item goes first, and
 * its downloaded file is deleted with it. A setter on a URI the map doesn't hold adds the URI.
 */
public class AudioCacheMap {
    /**
     * Shared placeholder; it holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * Told of every status that is set. Neither listener is saved with the map.
     */
    public StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * In access order, so the least recently used item comes first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * With capacity 0, every item is evicted as soon as it is put. Setters on EMPTY therefore
     * write to an item the map no longer holds, and EMPTY stays empty.
     */
    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creating an item can evict the least recently used one and delete its file.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        // A loop rather than an if: readFrom fills items without going through put, so a loaded
        // map can hold more than capacity until the next put trims it.
        while(items.size() > capacity) {
            // With access order, the first entry is the one used least recently.
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            CacheItem gone = eldest.getValue();
            // Only downloaded items with a path have a file to delete. The callback is only told
            // about those.
            if(gone.downloaded && gone.path.length() > 0) {
                File file = new File(gone.path);
                // A file that is already gone counts as deleted.
                boolean success = file.delete() || !file.exists();
                // Runs on the caller's thread, with this map's lock held, because every caller of
                // put is synchronized.
                if(deleteCallback != null) deleteCallback.onDeleted(eldest.getKey(), gone.path, success);
            }
        }
    }

    public synchronized void setPosition(String uri, int position) {
        itemFor(uri).position = position;
    }

    public synchronized void setDuration(String uri, int duration, CacheItem.CacheStatus status) {
        itemFor(uri).duration = duration;
        // The lock is re-entered, so the status listener hears of this status too.
        setStatus(uri, status);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        itemFor(uri).status = status;
        // Called on every set, even when the status doesn't change, with this map's lock held.
        if(statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    public synchronized void setPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    /**
     * get counts as a use, so reading a path makes that item the most recent. Gives "" for a URI
     * the map doesn't hold.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : "";
    }

    public String getFileName(String uri) {
        return AudioCacheService.basenameOf(getPath(uri));
    }

    /**
     * Returns the stored item itself, so changing its fields changes the map. A URI the map
     * doesn't hold gets a fresh item that isn't stored.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * containsKey doesn't change the access order, unlike get.
     */
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * A folder under java.io.tmpdir, which Android points at the app's cache folder.
     */
    public String getBasePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file under getBasePath() named for the URI, with the URI's file extension.
     */
    public String generatePath(String uri) {
        // A name-based UUID, so the same URI always maps to the same file name.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // With no extension in the URI, the file name has no dot.
        return new File(getBasePath(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    /**
     * Adds the other map's items to this one; where both hold a URI, the other's item wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Iterates over a copy, so merging a map into itself doesn't reorder the map while it is
        // being iterated. Items are shared, not copied. Their order in the other map decides their
        // recency here, and putting them can evict this map's own items.
        for(Map.Entry<String, CacheItem> entry : new ArrayList<>(other.items.entrySet())) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes every item to the file; AudioCacheSaver and AudioCacheUpdater save caches with it.
     */
    synchronized void writeTo(File file) throws IOException {
        try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Only the items are written; capacity and both listeners are not.
            out.writeObject(items);
        }
    }

    /**
     * Reads a file written by writeTo into a new map; AudioCacheLoader and AudioCacheUpdater
     * load caches with it.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(File file) throws IOException, ClassNotFoundException {
        try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Capacity comes from the current default, not from the map that was saved. The new
            // map has no callbacks.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // putAll skips put, so nothing is evicted or deleted while loading.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        }
    }
}

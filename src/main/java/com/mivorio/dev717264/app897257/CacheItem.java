package com.mivorio.dev717264.app897257;

import java.io.Serializable;

/**
 * State of one audio URI in an AudioCacheMap: where its file lives, whether it is downloaded,
 * the playback position and duration, and its status.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so files written earlier still load as long as the fields stay compatible. If it is
     * changed, old files fail to read and AudioCacheLoader reports ERROR.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * "" means there is no file; AudioCacheMap deletes nothing for such an item.
     */
    public String path = "";
    public boolean downloaded;
    public int position;
    public int duration;
    public CacheStatus status = CacheStatus.READY;

    /**
     * An item for a URI the cache doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

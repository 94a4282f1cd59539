package com.mivorio.dev717264.app897257;

/**
 * What a bound client can do with the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheControl {
    /**
     * Duration and status arrive together, so one call records both.
     */
    void setPosition(String uri, int position);

    void setDuration(String uri, int duration, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setDownloaded(String path, boolean downloaded);

    String getBasePath();

    boolean delete(String fromUri);

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);
}

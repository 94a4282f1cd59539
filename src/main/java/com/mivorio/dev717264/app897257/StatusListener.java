/*
 * Called by AudioCacheMap.setStatus with each URI and the status just set.
 */
package com.mivorio.dev717264.app897257;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}

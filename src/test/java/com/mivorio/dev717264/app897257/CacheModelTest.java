/*
 * Exercises the service's cache bookkeeping under Robolectric, with a fresh AndroidHost for each
 * test that is stopped after it. One test sets status, position and duration through the
 * AudioCacheControl view of the service. It checks the stored item, the defaults for an unknown
 * uri, the listener calls and the status broadcast extras. The other fills the cache to its
 * default size and expects the least recently touched downloaded entry to be evicted along with
 * its file.
 */
package com.mivorio.dev717264.app897257;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheModelTest {
    /**
     * JUnit creates a new test instance for every test method, so each test gets its own host.
     */
    private final AndroidHost host = new AndroidHost().start();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void boundClientSetsItemsAndHearsStatusChanges() {
        AudioCacheControl control = host.service;
        List<String> heard = new ArrayList<>();
        host.service.setStatusListener((uri, status) -> heard.add(uri + " " + status));

        control.setStatus("track", CacheItem.CacheStatus.QUEUED);
        control.setPosition("track", 1500);
        control.setDuration("track", 90000, CacheItem.CacheStatus.READY);
        // The listener and broadcast assertions below come only after the host has run to idle.
        host.runUntilIdle();

        CacheItem item = control.getItem("track");
        assertEquals(1500, item.position);
        assertEquals(90000, item.duration);
        assertEquals(CacheItem.CacheStatus.READY, item.status);
        assertFalse(control.contains("unknown"));
        assertEquals("", control.getPath("unknown"));
        // Only two entries are expected: setPosition produces no status report, and QUEUED then
        // READY arrive in call order.
        assertEquals(Arrays.asList("track QUEUED", "track READY"), heard);
        assertEquals("READY", host.lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("track", host.lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void itemPastCapacityPushesOutTheLeastRecentlyUsedWithItsFile() throws Exception {
        File used = File.createTempFile("used", ".mp3");
        File unused = File.createTempFile("unused", ".mp3");
        host.service.cacheMap.setPath("used", used.getPath());
        host.service.setDownloaded("used", true);
        host.service.cacheMap.setPath("unused", unused.getPath());
        host.service.setDownloaded("unused", true);
        // Reading 'used' makes it the more recent of the two files, which leaves 'unused' as the
        // oldest entry once capacity is passed.
        host.service.getItem("used");

        // Adds entries from track2 up to the default size, so with the two files already held the
        // count is one over capacity; for example, a size of 10 gives 2 files plus 9 tracks, which
        // is 11.
        for(int i = 2; i <= AudioCacheService.defaultCacheSize(); i++) host.service.setPosition("track" + i, i);
        host.runUntilIdle();

        assertFalse(host.service.contains("unused"));
        assertFalse(unused.exists());
        assertTrue(used.exists());
        assertEquals(unused.getPath(), host.lastBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("unused", host.lastBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        used.delete();
    }
}

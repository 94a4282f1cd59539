/*
 * Drives saving, loading and merging of caches end to end through AndroidHost, which runs the
 * service and every service it starts until idle and records the broadcasts. Each test mixes
 * commands with direct calls on the bound service, then checks the broadcasts, the items and the
 * files. The cache maps registered through AudioCacheService.putCacheMap are static, so one test
 * clears the map for "saved" to force a read from disk.
 */
package com.mivorio.dev717264.app897257;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test gets its own host and bound service.
     */
    private final AndroidHost host = new AndroidHost().start();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * runUntilIdle lets anything the selection starts, such as a loader, finish and broadcast.
     */
    private void select(String cacheName) {
        host.service.selectCache(cacheName, true);
        host.runUntilIdle();
    }

    @Test
    public void savedCacheComesBackWhenSelected() throws Exception {
        select("saved");
        host.service.setDuration("track", 90000, CacheItem.CacheStatus.READY);
        host.service.setPosition("track", 1500);
        // A null value leaves EXTRA_FILENAME off the intent, and the SAVED broadcast names
        // "saved", so the save went to the selected cache.
        host.command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, null);
        assertEquals("saved", host.lastBroadcast(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        host.broadcasts.clear();
        // Nothing changed since the save just done, so with EXTRA_ONLY_IF_CHANGED no SAVED should
        // follow.
        host.service.onStartCommand(new Intent(AndroidHost.ACTION + "SAVE_CACHE").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        host.runUntilIdle();
        assertNull(host.lastBroadcast(AudioCacheService.BROADCAST_SAVED));

        // A change that comes while a save runs is still due for saving.
        host.send("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "saved");
        Thread.sleep(5);
        host.service.setStatus("track", CacheItem.CacheStatus.QUEUED);
        host.runUntilIdle();
        host.broadcasts.clear();
        host.service.onStartCommand(new Intent(AndroidHost.ACTION + "SAVE_CACHE").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        host.runUntilIdle();
        // The status set during the save still counts as a change, so this only-if-changed save
        // writes.
        assertNotNull(host.lastBroadcast(AudioCacheService.BROADCAST_SAVED));

        // A load asked for while the same cache is being saved waits for the save.
        host.send("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "saved").send("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "saved");
        // A single started service after both sends shows the loader was not started alongside the
        // saver.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        host.runUntilIdle();
        // Positions in the recorded list prove SAVED came before LOADED.
        assertTrue(host.broadcasts.indexOf(host.lastBroadcast(AudioCacheService.BROADCAST_SAVED))
            < host.broadcasts.indexOf(host.lastBroadcast(AudioCacheService.BROADCAST_LOADED)));

        // With the in-memory map for "saved" cleared, the file is the source, which the LOADED
        // broadcast and the values 1500 and 90000 below confirm.
        AudioCacheService.putCacheMap("saved", null);
        select("saved");
        assertEquals("saved", host.lastBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        CacheItem item = host.service.getItem("track");
        assertEquals(1500, item.position);
        assertEquals(90000, item.duration);

        // A cache that isn't selected can be loaded, and loaded again once selected.
        host.command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "other-name");
        host.command("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "other-name");
        select("other-name");
        host.command("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "other-name");
        assertEquals("other-name", host.lastBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void mergeFoldsAnotherCacheInAndDeletesItsFile() {
        select("other");
        host.service.setPosition("shared", 1);
        host.service.setPosition("only-other", 2);
        host.command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "other");
        select("active");
        host.service.setPosition("shared", 10);

        // Starts the loader directly with MERGE_AND_DELETE; runUntilIdle runs it and whatever acts
        // on its LOADED broadcast.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other")
            .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
        host.runUntilIdle();

        // "shared" keeps the active cache's 10 over the file's 1, while "only-other" comes in with
        // 2, so on a clash the selected cache's item stays.
        assertEquals(10, host.service.getItem("shared").position);
        assertEquals(2, host.service.getItem("only-other").position);
        // The merged cache's file is gone and isNotFound reports it, though LOADED still names
        // "other".
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.isNotFound(app, "other"));
        assertEquals("other", host.lastBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void loadingACacheWithNoFileReportsAnError() {
        // No file named "missing" exists, so the test expects ERROR and no LOADED.
        host.command("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "missing");

        assertNotNull(host.lastBroadcast(AudioCacheService.BROADCAST_ERROR));
        assertNull(host.lastBroadcast(AudioCacheService.BROADCAST_LOADED));
    }
}

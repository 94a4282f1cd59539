/*
 * Checks the DELETE command against downloaded entries, each set up by pointing a cache path at a
 * real file and flagging it as downloaded. A successful delete removes the file even with no
 * active network, clears the downloaded flag and resets the item to READY. It broadcasts
 * BROADCAST_DELETED with the uri and the old path, and a second delete then returns false. A path
 * that cannot be removed yields BROADCAST_ERROR naming the uri and path instead, and the entry
 * stays marked as downloaded.
 */
package com.mivorio.dev717264.app897257;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    private final AndroidHost host = new AndroidHost().start();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Stands in for a finished download without any network: the map records the path and the
     * service marks the uri as downloaded.
     */
    private void downloaded(String uri, File file) {
        host.service.cacheMap.setPath(uri, file.getPath());
        host.service.setDownloaded(uri, true);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        downloaded("song", file);
        // A local file is deleted with no network too.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        host.command("DELETE", AudioCacheService.EXTRA_FROM_URI, "song");

        assertFalse(file.exists());
        assertFalse(host.service.isDownloaded("song"));
        assertEquals(CacheItem.CacheStatus.READY, host.service.getItem("song").status);
        Intent deleted = host.lastBroadcast(AudioCacheService.BROADCAST_DELETED);
        assertEquals("song", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Once the entry is no longer downloaded there is nothing left to delete, so the call
        // reports false.
        assertFalse(host.service.delete("song"));
    }

    @Test
    public void fileThatCannotBeDeletedIsReported() throws Exception {
        // A folder that holds a file can't be deleted, not even by root.
        File folder = Files.createTempDirectory("stuck").toFile();
        new File(folder, "inside").createNewFile();
        downloaded("stuck", folder);

        host.command("DELETE", AudioCacheService.EXTRA_FROM_URI, "stuck");

        Intent error = host.lastBroadcast(AudioCacheService.BROADCAST_ERROR);
        assertEquals("stuck", error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(host.service.isDownloaded("stuck"));
        assertTrue(folder.exists());
    }
}

/*
 * Drives the DOWNLOAD command against a local HTTP server on a port chosen by the system. The
 * tests cover a full download into the selected cache with autoplay and notification checks, and
 * failures from a non-audio content type, a 404 and a missing network. They also cover a repeat
 * request answered from the cache, and a download that finishes after the service has switched to
 * another cache file. Each test gets a fresh host and server, and both are stopped afterwards.
 */
package com.mivorio.dev717264.app897257;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost().start();
    private HttpServer server;
    private String base;

    /**
     * Serves 10000 bytes of audio/mpeg in two parts with a pause between them; text/html under
     * /page, status 404 under /missing.
     */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the bound port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[10000];
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always 10000, so the 404 and html replies also send a full
            // body; only the headers differ.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 5000);
                out.flush();
                // The body arrives as two 5000-byte writes with a 300 ms gap, so a reader sees
                // part of the file before the rest.
                Thread.sleep(300);
                out.write(body, 5000, 5000);
            } catch(InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        host.stop();
        server.stop(0);
    }

    @Test
    public void downloadLandsInTheCache() {
        String uri = base + "/song.mp3";
        host.service.selectCache("downloads", true);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // onStartCommand is called directly instead of through host.command so that the autoplay
        // PendingIntent extras can be attached, and the assertions follow runUntilIdle.
        host.service.onStartCommand(new Intent(AndroidHost.ACTION + "DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        host.runUntilIdle();

        CacheItem item = host.service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(10000, new File(item.path).length());
        assertTrue(item.path.startsWith(host.service.getBasePath()) && item.path.endsWith(".mp3"));
        assertEquals(uri, host.lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(item.path, host.lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("DOWNLOADED", host.lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
        // The notification shows the cached file's name rather than the uri, and no notification
        // text remains once the download has finished.
        assertTrue(host.notifications.contains("Downloading: " + new File(item.path).getName()));
        assertNull(host.notificationText());
        // The autoplay intent is expected to be the first broadcast the shadow application
        // recorded.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The last download to finish saves the selected cache.
        assertEquals("downloads", host.lastBroadcast(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void refusedTypeErrorStatusAndNoNetworkFail() {
        for(String uri : new String[] {base + "/page.mp3", base + "/missing.mp3"}) {
            host.command("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);

            Intent error = host.lastBroadcast(AudioCacheService.BROADCAST_ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertEquals(CacheItem.CacheStatus.ERROR, host.service.getItem(uri).status);
            // getPath still returns a path for the failed uri, but no file exists there.
            assertFalse(new File(host.service.getPath(uri)).exists());
            assertNull(host.notificationText());
        }

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the call returns false and posts no notification.
        assertFalse(host.service.startDownload(base + "/song.mp3"));
        assertNull(host.notificationText());
    }

    @Test
    public void secondDownloadFindsTheFileInTheCache() {
        String uri = base + "/again.mp3";
        host.command("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        // Clearing the recorded broadcasts and notifications leaves only what the second request
        // produces.
        host.broadcasts.clear();
        host.notifications.clear();

        host.command("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);

        assertEquals(uri, host.lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A cache hit skips the download entirely, so there is no downloading broadcast and no
        // notification.
        assertNull(host.lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADING));
        assertTrue(host.notifications.isEmpty());
        assertNull(host.notificationText());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        String uri = base + "/other.mp3";
        host.service.selectCache("first", true);
        host.runUntilIdle();
        // Unlike the other tests, the request is sent and the cache is switched before
        // runUntilIdle, so the download completes while 'second' is selected.
        host.send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        host.service.selectCache("second", true);
        host.runUntilIdle();

        assertFalse(host.service.contains(uri));
        // The finished download is recorded in the 'first' file read back from app storage, while
        // the now-selected cache never holds the uri.
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("first")).isDownloaded(uri));
        assertEquals(uri, host.lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertNull(host.notificationText());
    }
}

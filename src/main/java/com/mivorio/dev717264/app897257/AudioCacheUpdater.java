package com.mivorio.dev717264.app897257;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a download that finished for a cache other than the selected one: KEY is downloaded at
 * PATH in the cache named by EXTRA_AUDIO_CACHE_FILENAME, whose file is then written. Broadcasts
 * SAVED, or ERROR when the cache can't be read or written.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA_KEY = "com.mivorio.dev717264.app897257.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev717264.app897257.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to go to the foreground itself.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_upload).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            File file = getFileStreamPath(cacheName);
            // The registered map is preferred, so memory and file stay in step. Otherwise the file
            // is read, and a missing or unreadable file gives ERROR.
            AudioCacheMap map = AudioCacheService.cacheMapFor(cacheName);
            if(map == null) map = AudioCacheMap.readFrom(file);
            // Each setter adds the key if it is missing. That can evict an item and delete its
            // file; a map read from the file has no callback to report it.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            // Writes the whole map, including any other unsaved changes made to a registered one.
            map.writeTo(file);
            result = "SAVED";
        } catch(Exception e) {
        }
        Intent resultIntent = new Intent("com.mivorio.dev717264.app897257.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Passes back every extra of the request, so the receiver gets the cache name, key and
        // path.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

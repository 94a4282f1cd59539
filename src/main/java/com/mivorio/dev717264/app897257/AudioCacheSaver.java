package com.mivorio.dev717264.app897257;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files folder, off the
 * main thread, and broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to go to the foreground itself.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_upload).build());
        // IntentService runs the queued intents one at a time and stops itself once none are left.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when no map is registered under the name; that gives ERROR without writing.
        AudioCacheMap map = AudioCacheService.cacheMapFor(fileName);
        String result = "ERROR";
        if(map != null) try {
            // The same file AudioCacheLoader reads back.
            map.writeTo(getFileStreamPath(fileName));
            result = "SAVED";
        } catch(Exception e) {
        }
        Intent resultIntent = new Intent("com.mivorio.dev717264.app897257.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

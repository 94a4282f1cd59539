package com.mivorio.dev717264.app897257;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map, off the main thread, registers it
 * under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no file, ERROR when it can't
 * be read. Each result carries the MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev717264.app897257.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The app's files folder, the same place AudioCacheSaver and AudioCacheUpdater write cache
        // files.
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        // A file that exists but can't be read gives ERROR, not FILE_NOT_FOUND. Only a successful
        // read replaces the map registered under this name.
        if(file.exists()) try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(file));
            result = "LOADED";
        } catch(Exception e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.mivorio.dev717264.app897257.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Passed back so whoever handles the result knows whether to merge this map and delete its
        // file; false when the start didn't set it.
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

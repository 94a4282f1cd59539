/*
 * Keeps named maps of cached audio items, downloads audio URIs into the selected map, and has them
 * saved and loaded by separate services whose results come back as local broadcasts. Start
 * commands and bound callers (through AudioCacheControl) both act on cacheMap, the map picked by
 * currentKey, while a static registry lets other code find maps by name. Each started download
 * takes a foreground hold counted in foregroundCount; every completion, cancel or error releases
 * one, and the last release saves changes and leaves the foreground. Map status changes stamp
 * lastChangeTime, and a finished save records when it started, so hasChangedSinceSave compares the
 * two. Saves and loads of the same name are not repeated while in flight, and a load of a name
 * being saved waits in pendingLoadName until the saver reports.
 */
package com.mivorio.dev717264.app897257;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static, so maps registered here outlive any one service instance; created lazily by
     * putCacheMap and read through cacheMapFor, with a concurrent map because it is reachable from
     * static methods.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Size passed to every AudioCacheMap this class creates, in the field initializer, onCreate
     * and selectCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the selected cache, or "" when none is selected. Save and load commands without a
     * file name fall back to it, and downloads carry it so the receiver can tell whether a result
     * belongs to the current cache.
     */
    String currentKey = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground holds still open: showForeground adds one per started download, and the
     * completion, cancel and error handlers take one away, clamping at zero before stopping the
     * foreground.
     */
    private int foregroundCount;
    /**
     * URIs with a download in flight; set back to null whenever the last entry is removed, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when none; startSaver refuses a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or "" when none; loadCache skips a request for this name until a
     * loader result clears it.
     */
    private String loadingFileName;
    /**
     * A load requested while a save of the same name runs is parked here; the saver receiver
     * starts it once the save ends, whether it succeeded, was cancelled or failed.
     */
    private String pendingLoadName = "";

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Time of the last item status change, also bumped after a load or merge so the result is
     * later saved.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that succeeded, not its end time. Example: a save starts at
     * 1000, a change arrives at 1500 and the save ends at 2000; lastSaveTime becomes 1000, and
     * 1500 > 1000 keeps hasChangedSinceSave true.
     */
    private long lastSaveTime;
    /**
     * Captured when startSaver launches the saver and copied into lastSaveTime when that save
     * reports success.
     */
    private long saveStartTime;

    /**
     * Every call adds one hold even though startForeground with the same id only replaces the one
     * shown notification, so the count tracks downloads, not notifications.
     */
    private void showForeground(Notification n) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Given to every map this service adopts, so deletions started inside a map become local
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if(success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance; onCreate replaces it when it is null or the shared EMPTY map and
     * attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    private StatusListener externalStatusListener;

    /**
     * Optional second listener, called after the local status broadcast has been sent.
     */
    public void setStatusListener(StatusListener listener) { externalStatusListener = listener; }
    /**
     * Attached to each map this service adopts. Stamping lastChangeTime here is what makes
     * saveIfChanged save; the status travels as the enum name together with the item URI.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(intent);

            if(externalStatusListener != null) externalStatusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Built once and reused, so text and progress set for one update stay on the builder until
     * overwritten; download resets the text to "" before showing it. The channel id matches the
     * channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null or empty name does nothing; a null map removes the entry for that name instead of
     * storing it.
     */
    public static void putCacheMap(String cacheName, AudioCacheMap cacheMap) {
        if(cacheName != null && cacheName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null) {
                cacheMaps.put(cacheName, cacheMap);
            } else cacheMaps.remove(cacheName);
        }
    }

    /**
     * Reads the flag markNotFound writes; an empty name returns false without opening the
     * preferences.
     */
    static boolean isNotFound(Context context, String cacheName) {
        boolean notFound = false;
        if(cacheName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (preferences != null) {
                String key = KEY_NOTFOUND + cacheName;
                notFound = preferences.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Stores true under KEY_NOTFOUND plus the name in the private preferences file named TAG;
     * apply writes it asynchronously, so a read straight after may still see the in-memory value
     * only.
     */
    private static void markNotFound(Context context, String cacheName) {
        if(cacheName != null && cacheName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = KEY_NOTFOUND + cacheName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    //region onCreate, onDestroy, onLowMemory, onTaskRemoved
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below register and before any map status change calls
        // the internal listener, which sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low-importance, silent,
        // hidden-on-lockscreen channel keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Swaps the shared EMPTY placeholder or a missing map for a private one before the
        // listener is attached, so status changes are never reported from the shared instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = internalStatusListener;
        // Each receiver is registered only while its field is null, so a repeated onCreate does
        // not register a second copy; onDestroy nulls them again.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app897257.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev717264.app897257.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev717264.app897257.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev717264.app897257.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev717264.app897257.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app897257.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app897257.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev717264.app897257.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // No save is in flight when the receiver is first registered.
            savingFileName = "";
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app897257.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app897257.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev717264.app897257.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev717264.app897257.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // No load is in flight when the receiver is first registered.
            loadingFileName = "";
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app897257.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app897257.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev717264.app897257.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no late result touches the map while it is being
        // released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is nulled; startSaver registers the map under currentKey, so it
        // stays reachable by name after this service drops its reference. Nothing is saved when
        // currentKey is empty.
        saveIfChanged();

        // The map can stay in the static registry, so its callbacks are detached to stop it
        // reporting into this destroyed instance.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    //endregion

    LocalBroadcastManager broadcastManager;

    //region Broadcast messages

    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev717264.app897257.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev717264.app897257.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev717264.app897257.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev717264.app897257.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app897257.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.mivorio.dev717264.app897257.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev717264.app897257.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev717264.app897257.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev717264.app897257.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared by the intents exchanged with the downloader, saver, loader and updater
     * services and with listeners.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev717264.app897257.extra.STATUS";
    static final String EXTRA_FILE = "com.mivorio.dev717264.app897257.extra.FILE";
    static final String EXTRA_FROM_URI = "com.mivorio.dev717264.app897257.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev717264.app897257.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev717264.app897257.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev717264.app897257.extra.ERROR_MESSAGE";
    static final String EXTRA_FILENAME = "com.mivorio.dev717264.app897257.extra.FILENAME";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev717264.app897257.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev717264.app897257.extra.AUTOPLAY_INTENT";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev717264.app897257.extra.OVERWRITE";
    static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev717264.app897257.extra.ONLY_IF_CHANGED";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev717264.app897257.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev717264.app897257.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev717264.app897257.extra.TIMESTAMP";

    private static final String KEY_NOTFOUND = "notfound_";
    /**
     * Also used as the name of the private preferences file that holds the not-found flags.
     */
    private static final String TAG = "AudioCacheService";

    void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSave(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends BROADCAST_ERROR with an empty file and no message, unlike broadcastErrorMessage; used
     * when no file or message is known.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service; other actions fall through to
        // START_NOT_STICKY as well.
        final String action = intent.getAction();
        if(action.equals("com.mivorio.dev717264.app897257.AudioCache.action.START")) {
            //Just a start command
        } else if(action.equals("com.mivorio.dev717264.app897257.AudioCache.action.SAVE_CACHE")) {
            String intentFileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentKey when one is set. Example: no extra
            // with currentKey "rock" saves "rock"; with both empty the name stays empty and
            // startSaver ignores it.
            String fileName = ((intentFileName == null || intentFileName.length() == 0) && (currentKey != null && currentKey.length() > 0)) ? currentKey : intentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set, the save runs only when a status change came after the last
            // successful save started.
            if(!onlyIfChanged || hasChangedSinceSave()) saveCache(fileName);
        } else if(action.equals("com.mivorio.dev717264.app897257.AudioCache.action.LOAD_CACHE")) {
            String intentFileName = intent.getStringExtra(EXTRA_FILENAME);
            String fileName = ((intentFileName == null || intentFileName.length() == 0) && (currentKey != null && currentKey.length() > 0)) ? currentKey : intentFileName;
            loadCache(fileName);
        } else if(action.equals("com.mivorio.dev717264.app897257.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.mivorio.dev717264.app897257.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.mivorio.dev717264.app897257.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            delete(fromUri);
        }

        // The service is not restarted on its own if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void setPosition(String uri, int position) {
        // These delegations do nothing once onDestroy has nulled cacheMap.
        if(cacheMap != null) cacheMap.setPosition(uri, position);
    }

    @Override
    public void setDuration(String uri, int duration, CacheItem.CacheStatus status) {
        if(cacheMap != null) cacheMap.setDuration(uri, duration, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        if(cacheMap != null) cacheMap.setStatus(uri, status);
    }

    @Override
    public void setDownloaded(String path, boolean downloaded) {
        if(cacheMap != null) cacheMap.setDownloaded(path, downloaded);
    }

    @Override
    public String getBasePath() {
        // Returns "" when no map is held, such as after onDestroy.
        return (cacheMap != null) ? cacheMap.getBasePath() : "";
    }

    /**
     * Saves cacheMap under the given name; startSaver ignores an empty name and a name already
     * being saved.
     */
    void saveCache(String overrideFileName) {
        //This will set the name
        startSaver(overrideFileName, cacheMap);
    }

    void loadCache(String fileName) {
        // Empty names and a load of the name already loading are dropped.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // A load of the cache being saved waits; the saver receiver issues it.
            if(fileName.equals(savingFileName)) { pendingLoadName = fileName; return; }
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            // Set before starting the loader so repeated requests are dropped until the loader
            // receiver clears it.
            loadingFileName = fileName;
            startService(loadIntent);
            // A parked load that is now running is no longer pending.
            if(fileName.equals(pendingLoadName)) pendingLoadName = "";
        }
    }

    /**
     * Makes cacheName current. An unregistered name gets a fresh empty map, registered and loaded
     * from storage; a registered map is adopted with this service's callbacks, optionally after
     * merging in the map that was current.
     */
    void selectCache(String cacheName, boolean loadIfNeeded) {
        AudioCacheMap map = cacheMapFor(cacheName);
        if(map == null) {
            // The previous cacheMap is dropped here without being merged or saved.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(cacheName, cacheMap);
            //New map, load it
            loadCache(cacheName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = internalStatusListener;
            // Only when asked, and only when the two maps differ, does the selected map call
            // mergeFrom with the previously current one.
            if(loadIfNeeded && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentKey = cacheName;
    }

    /**
     * Saves under currentKey only when a status change came after the last successful save
     * started.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentKey, cacheMap);
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, and before anything has
     * been registered.
     */
    public static AudioCacheMap cacheMapFor(String cacheName) {
        return (cacheName != null && cacheName.length() > 0 && cacheMaps != null)
            ? cacheMaps.get(cacheName) : null;
    }

    private boolean hasChangedSinceSave() {
        // True while a change is newer than the start of the last successful save; both fields
        // start at 0, so a fresh instance is unchanged.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Strips everything up to the last separator. Examples: "/a/b/c.mp3" gives "c.mp3",
     * "C:\x\y.mp3" gives "y.mp3", and "a/b\c" gives "b\c" because a backslash is looked for only
     * when there is no slash. Null gives "".
     */
    static String basenameOf(String path) {
        if(path == null) return "";
        int index = path.lastIndexOf('/');
        if(index <0) index = path.lastIndexOf('\\');
        if(index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    private void startSaver(String overrideFileName, AudioCacheMap cache) {
        // Refuses an empty name, a null map and a second save of the name already in flight.
        if(overrideFileName != null && overrideFileName.length() > 0 && cache != null && !overrideFileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the save name and only the name goes into the intent.
            putCacheMap(overrideFileName, cache);
            saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, overrideFileName);
            savingFileName = overrideFileName;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android O and later the platform requires the
            // saver to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    //region Download

    boolean isQueued(String fromUri) {
        // Null-safe membership test on the in-flight set.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private void addPending(String fromUri) {
        // Created on demand because every removal path sets the set back to null once it is empty.
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    public boolean startDownload(String fromUri) {
        // Shorthand for a download without overwrite or autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already in flight, already cached on disk, or a download was
     * started; false when there is no map, the URI is empty, or there is no network.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoPlayIntent) {
        if(isQueued(fromUri)) return true;

        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A URI flagged downloaded whose file still exists is marked READY and reported
            // without downloading; a flagged URI whose file is gone falls through and downloads
            // again.
            if(!overwrite && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                if(new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // Without a connection nothing is queued and the call returns false.
            if(NetworkChecker.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // Makes sure the cache directory exists before the downloader writes into it.
                new File(cacheMap.getBasePath()).mkdirs();
                String toPath = cacheMap.generatePath(fromUri);
                // The path is stored before the intent is built, and the intent reads it back from
                // the map.
                cacheMap.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamps the current cache name so the downloader receiver can tell whether the
                // result belongs to the cache that is current when it arrives.
                downloadIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if(autoPlayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                // The downloader always receives false; the overwrite argument only decides
                // whether the already-in-cache check above is skipped.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable to the downloader.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloadIntent);
                // Text is cleared because the reused builder may still hold the file name of an
                // earlier download.
                Notification n = getNotificationBuilder().setContentText("").build();
                showForeground(n);
                // Added after the download starts; the matching removal and foreground release
                // happen in the receivers.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean delete(String fromUri) {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if(cacheMap.isDownloaded(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if(path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // On success the item goes back to READY with its downloaded flag cleared
                        // and DELETED is broadcast; on failure an error message names the path.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onDeleteResult(boolean result) {
                                if(result) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() when no map is held.
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean contains(String fromUri) {
        return (cacheMap != null) ? cacheMap.contains(fromUri) : false;
    }

    public boolean isDownloaded(String fromUri) {
        return (cacheMap != null) ? cacheMap.isDownloaded(fromUri) : false;
    }

    @Override
    public String getPath(String fromUri) { return (cacheMap != null) ? cacheMap.getPath(fromUri) : ""; }

    @Override
    public String getFileName(String fromUri) { return (cacheMap != null) ? cacheMap.getFileName(fromUri) : ""; }

    /**
     * Turns downloader broadcasts into map updates, notification changes and foreground releases.
     * A result counts for this service when it was started for the current cache name or when the
     * current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing cache name never matches, so such results are handled only for URIs the
            // current map holds.
            boolean isCurrentCache = (fileName != null) && (fileName.equals(currentKey));

            // Also records downloads started elsewhere for the current cache as in flight, without
            // adding a foreground hold.
            if("com.mivorio.dev717264.app897257.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        //Track it as now downloading
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if("com.mivorio.dev717264.app897257.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    //Only update the map if it's the current cache or the item is in the map
                    if(isCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status so listeners reacting to
                        // DOWNLOADED find the item already flagged.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            // A cancelled autoplay PendingIntent is ignored.
                            if(autoplayIntent != null) try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }

                        // Computed before the URI leaves the in-flight set, because isQueued would
                        // be false afterwards.
                        boolean releaseForeground = isCurrentCache || isQueued(fromUri);

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if(releaseForeground) {
                            // The last release also saves pending changes before the foreground is
                            // left.
                            if(--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    //Downloaded for another cache, let the updater record it there
                    if(!isCurrentCache) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if(fileName != null && !fileName.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev717264.app897257.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader broadcast, autoplay ones
                            // included, then sets the cache name, key and path.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updaterIntent.putExtra("com.mivorio.dev717264.app897257.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev717264.app897257.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if("com.mivorio.dev717264.app897257.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        // Missing extras default to 0; a max of 0 with determinate progress
                        // removes the bar from the notification.
                        long bytesDownloaded  = intent.getLongExtra("com.mivorio.dev717264.app897257.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev717264.app897257.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String s = "";
                        if (toPath != null) {
                            s = basenameOf(toPath);
                        }

                        Notification n = getNotificationBuilder().setContentText(s)
                            .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                            .build();
                        // Same id as the foreground notification, so the shown notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if("com.mivorio.dev717264.app897257.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        // The map records the cancel even when this service holds no foreground
                        // hold for the URI.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // Only a download of the current cache or one still in flight releases a
                        // hold.
                        if(isCurrentCache || isQueued(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            if(--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev717264.app897257.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        // The error is recorded on the item, then broadcast with the downloader's
                        // message when there is one.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if(errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else broadcastError();

                        // Releases the hold the same way as a completed or cancelled download.
                        if(isCurrentCache || isQueued(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a save only for the name in savingFileName; results for other names change nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev717264.app897257.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFileName)) {
                    // Marks the time the save started, so hasChangedSinceSave turns false unless a
                    // status change came while it ran.
                    lastSaveTime = saveStartTime;
                    broadcastSave(fileName);
                    // Cleared before the parked load runs, since loadCache would park the load
                    // again while the name still matches the save in flight.
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        // Cleared here as well because loadCache skips a name already loading and
                        // would then leave it set.
                        pendingLoadName = "";
                    }
                }
            } else if("com.mivorio.dev717264.app897257.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if("com.mivorio.dev717264.app897257.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFileName)) {
                    // A failed save leaves lastSaveTime as it was, so a later saveIfChanged tries
                    // again.
                    broadcastError();
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Plain loads of the current cache adopt the loaded map;
     * merge-and-delete loads fold the named map into the current one and remove its file, flag and
     * registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev717264.app897257.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev717264.app897257.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean shouldBroadcast = false;
                        //fileName should already be loaded as a cache map
                        if (!fileName.equals(currentKey)) {
                            //It isn't the current cache, so it is a cache map that needs to be merged
                            //and deleted
                            AudioCacheMap mergeCache = cacheMapFor(fileName);
                            // Only acts when the loader has a map registered under this name.
                            if (mergeCache != null) {
                                //Set it as the loaded cache and merge but don't save it yet
                                mergeCache.deleteCallback = deleteCallback;
                                mergeCache.statusListener = internalStatusListener;
                                if (mergeCache != cacheMap && cacheMap != null)
                                    mergeCache.mergeFrom(cacheMap);
                                // The merged map becomes current and is registered under
                                // currentKey, while its own name is removed below.
                                cacheMap = mergeCache;
                                putCacheMap(currentKey, cacheMap);

                                //Delete the merged cache file from disk
                                File toDelete = getFileStreamPath(fileName);
                                final String path = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                // Flags the name as not found so isNotFound reports true for it
                                // from then on.
                                markNotFound(AudioCacheService.this, fileName);
                                // cacheMaps is not null here because cacheMapFor just returned a
                                // map from it.
                                cacheMaps.remove(fileName);

                                shouldBroadcast = true;
                            }
                        }

                        if(shouldBroadcast) {
                            // Marks the merge as a change so the next saveIfChanged saves it under
                            // currentKey.
                            lastChangeTime = System.currentTimeMillis();
                            //Broadcast the file we merged and deleted
                            broadcastLoaded(fileName);
                        }
                    } else {
                        //If it's the current cache, handle it
                        if (fileName.equals(currentKey)) {
                            // Adopts the registered map, merging in the one that was current. If
                            // nothing is registered under the name, selectCache creates an empty
                            // map and its loadCache call is skipped because loadingFileName still
                            // holds this name.
                            selectCache(fileName, true);
                            if (fileName.equals(pendingLoadName)) pendingLoadName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // A load that completes for a name that is no longer current only
                            // clears the in-flight marker, with no broadcast.
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) loadingFileName = "";
                    }
                }
            } else if("com.mivorio.dev717264.app897257.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported as cancelled.
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if("com.mivorio.dev717264.app897257.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev717264.app897257.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is flagged not found without any broadcast,
                // whatever load is in flight.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.mivorio.dev717264.app897257.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev717264.app897257.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported.
                if(!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads that finished while another cache was current,
     * releasing the foreground hold when the key is still in flight.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev717264.app897257.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev717264.app897257.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev717264.app897257.extra.PATH");

                    // Autoplay is fired here for these downloads; a cancelled PendingIntent is
                    // ignored.
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if(autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoPlayIntent != null) try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }

                    // A key still in flight leaves the set and gives up its hold; any other key is
                    // only reported as downloaded.
                    if(isQueued(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.mivorio.dev717264.app897257.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev717264.app897257.extra.KEY");
                // Cancel and error results matter only for keys still in flight, which lose their
                // hold without any broadcast.
                if(key != null && key.length() > 0 && isQueued(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.mivorio.dev717264.app897257.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev717264.app897257.extra.KEY");
                if(key != null && key.length() > 0 && isQueued(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    //endregion
}

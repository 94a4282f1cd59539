package com.mivorio.dev717264.app897257;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for AudioCacheService, with Robolectric as the device: creates the service
 * and binds to it, hands it intents, runs each service it starts, runs the main looper, and
 * records (or prints) every local broadcast and the foreground notification's text.
 * The README's start command runs {@link #run()} with the steps in -Dsteps, separated by ';':
 * START, DOWNLOAD uri, DELETE uri, SAVE_CACHE [name], LOAD_CACHE [name], select name.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
    /**
     * Each step name is appended to this to form the intent action.
     */
    static final String ACTION = "com.mivorio.dev717264.app897257.AudioCache.action.";

    final List<Intent> broadcasts = new ArrayList<>();
    AudioCacheService service;
    boolean print;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Each change of the foreground notification, null when it is gone.
     */
    final List<String> notifications = new ArrayList<>();
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if(print) System.out.println(describe(intent));
        }
    };

    @SuppressWarnings("unchecked")
    AndroidHost start() {
        IntentFilter filter = new IntentFilter();
        for(String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        // The senders add CATEGORY_DEFAULT, and a filter only matches an intent if it holds every
        // one of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, never started; onBind is called directly to reach the service.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        service = ((ServiceBinder<AudioCacheService>) created.onBind(new Intent(app, AudioCacheService.class))).getService();
        return this;
    }

    /**
     * Destroys the service, runs what that starts, and stops listening. LocalBroadcastManager
     * outlives a test, so each test ends with this.
     */
    void stop() {
        service.onDestroy();
        runUntilIdle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Hands the service one intent with its own action, then runs until nothing is left to do.
     */
    AndroidHost command(String action, String extra, String value) {
        return send(action, extra, value).runUntilIdle();
    }

    AndroidHost send(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action);
        if(value != null) intent.putExtra(extra, value);
        // The start ids are shared with startServices, so no id is ever used twice.
        service.onStartCommand(intent, 0, ++startId);
        return this;
    }

    /**
     * Runs the main looper and the services started meanwhile until all are done and nothing has
     * happened for a moment.
     */
    AndroidHost runUntilIdle() {
        // Finishes after 300 ms with nothing to do, or fails after 30 s.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        // IntentServices work on their own threads and post their broadcasts to the main looper,
        // so the looper is run again after every pause.
        while(System.currentTimeMillis() - quietSince < 300) {
            if(System.currentTimeMillis() > deadline) throw new AssertionError("still busy: " + running.keySet());
            boolean busy = false;
            // One task at a time, so that every state of the notification is seen.
            for(ShadowLooper looper = shadowOf(Looper.getMainLooper()); !looper.isIdle(); busy = true) {
                looper.runOneTask();
                showNotification();
            }
            busy |= startServices() | stopServices();
            // A service that never stops itself keeps this waiting until the deadline.
            if(busy || !running.isEmpty()) quietSince = System.currentTimeMillis();
            try {
                Thread.sleep(10);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return this;
    }

    private boolean startServices() {
        boolean started = false;
        // getNextStartedService takes each start off the queue, so each one runs only once.
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = running.get(type);
                // One instance per class, as on a device. A second start goes to the running
                // instance's onStartCommand.
                if(controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    running.put(type, controller);
                }
                // IntentService stops itself with the id of the start it has just handled, which
                // only counts once that id is the latest.
                lastStartIds.put(type, ++startId);
                controller.withIntent(intent).startCommand(0, startId);
            } catch(ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return started;
    }

    /**
     * Destroys a service once it has stopped itself for the last start it was given.
     */
    private boolean stopServices() {
        boolean stopped = false;
        for(Class<?> type : new ArrayList<>(running.keySet())) {
            Service started = running.get(type).get();
            if(shadowOf(started).isStoppedBySelf() && shadowOf(started).getStopSelfId() == lastStartIds.get(type)) {
                running.remove(type).destroy();
                stopped = true;
            }
        }
        return stopped;
    }

    /**
     * The foreground notification's title and text, or null while there is none.
     */
    String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        return (n == null) ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private void showNotification() {
        String text = notificationText();
        String last = notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
        // Only changes are recorded, including the change to none.
        if(text == null ? last == null : text.equals(last)) return;
        notifications.add(text);
        if(print) System.out.println("NOTIFICATION " + (text == null ? "(none)" : text));
    }

    /**
     * The last broadcast with this action, or null.
     */
    Intent lastBroadcast(String action) {
        Intent found = null;
        for(Intent intent : broadcasts) if(intent.getAction().equals(action)) found = intent;
        return found;
    }

    static String describe(Intent intent) {
        // Keeps the part after the last dot: an action ending in ".SAVED" shows as "SAVED". Extra
        // keys are shortened the same way.
        StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        Bundle extras = intent.getExtras();
        if(extras != null) for(String key : extras.keySet()) {
            line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
        }
        return line.toString();
    }

    @Test
    public void run() {
        start().print = true;
        // With no steps given, only START runs.
        for(String step : System.getProperty("steps", "START").split(";")) {
            // Split once, so a value may contain spaces: "select my cache" gives the name "my
            // cache".
            String[] words = step.trim().split("\\s+", 2);
            String value = (words.length > 1) ? words[1] : null;
            System.out.println("> " + step.trim());
            // select is a method call, not an intent.
            if(words[0].equals("select")) {
                service.selectCache(value, true);
                runUntilIdle();
            } else if(words[0].equals("DOWNLOAD") || words[0].equals("DELETE")) {
                command(words[0], AudioCacheService.EXTRA_FROM_URI, value);
            } else {
                // A step without a value sends no extra.
                command(words[0], AudioCacheService.EXTRA_FILENAME, value);
            }
        }
        stop();
    }
}

/*
 * Sets up and drives the Android side of each test under Robolectric. The constructor must run
 * first: it clears statics left by the previous test, makes background tasks run inline, and
 * builds the single AudioCacheService, which then answers every bind to that class. run()
 * repeatedly idles the main looper and takes the next service start Robolectric recorded, so
 * results posted by one service are delivered before the next one runs, and services started along
 * the way are picked up too.
 */
package com.Solvirix.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part under Robolectric: hands out the bound cache service, runs the services
 * that the app starts on this thread, and delivers what they post to the main looper.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /** The one AudioCacheService, bound and started alike. */
    final AudioCacheService cache;

    Host() throws Exception {
        // Statics outlive a test under Robolectric: each test starts without those of the last.
        for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("caches") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Audio542862_PlaylistManager.setCurrentPlaylist(null);
        // Background tasks run where they are started; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // create() runs only onCreate, and this instance is never started by Robolectric, so
        // start() passes it the started intents by hand.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs the started services, and those they start, until none is left. */
    Host run() throws Exception {
        for (;;) {
            // Idling before reading the queue lets posted work run first, and that work may itself
            // start more services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            start(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (type == AudioCacheService.class) {
            // Robolectric records a bind as a start too; a bind's intent has no action.
            if (intent.getAction() != null) {
                // Every command gets flags 0 and startId 1, and the returned mode is ignored.
                cache.onStartCommand(intent, 0, 1);
            }
            return;
        }
        // Any other service is handled like an IntentService: a new instance per intent,
        // onHandleIntent invoked on this thread, then destroy. getDeclaredMethod finds only a
        // method the class itself declares, so a service that merely inherits onHandleIntent fails
        // here with NoSuchMethodException.
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
        controller.destroy();
    }
}

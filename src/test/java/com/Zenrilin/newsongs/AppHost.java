package com.Zenrilin.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: each intent the app starts goes to the real
 * service class (an IntentService handles it at once, another service keeps one instance), and
 * the services the screen binds hand it their real binders (the audio service for its START and
 * PLAY intents, the cache service for any other). MediaPlayer is told each source's
 * duration, as the device's decoder would: 1 s for the shipped tones, 2 s for web files.
 */
final class AppHost {
    static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /** Starts the app's screen with fresh process state and lets it settle. */
    static ActivityController<Audio549605> launch() {
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(source, "dataSource").startsWith("http") ? 2000 : 1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ComponentName audio = new ComponentName(app, AudioService.class);
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                    "com.Zenrilin.newsongs.audio.action." + action, null, app, AudioService.class),
                    audio, service(AudioService.class).onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,
                AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        ActivityController<Audio549605> controller = Robolectric.buildActivity(Audio549605.class).setup();
        settle();
        return controller;
    }

    /**
     * Forgets the process-wide state earlier tests left in this sandbox: their screens' broadcast
     * receivers, their services, the manager's playlist and the cache map. External storage is
     * mounted, as on a device.
     */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services.clear();
        Audio549605_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs the main looper and every started intent until nothing more happens for a while, so
     * that background work (downloads, tag readers) can report back.
     */
    @SuppressWarnings("unchecked")
    static void settle() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        for (int quiet = 0; quiet < 4; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                quiet++;
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            quiet = 0;
            try {
                Class<? extends Service> type = (Class<? extends Service>)
                        Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                            .create().handleIntent().destroy();
                } else {
                    service(type);
                    services.get(type).withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}

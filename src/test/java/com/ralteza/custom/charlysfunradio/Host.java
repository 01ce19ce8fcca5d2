package com.ralteza.custom.charlysfunradio;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's part under Robolectric, where nothing starts or binds services by itself:
 * creates each service once, hands AudioService's binder to bindService, delivers the started
 * intents to onStartCommand (and waits for an IntentService's worker), and lets broadcasts
 * arrive. MediaPlayer is Robolectric's shadow: every data source plays for a minute.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // Each test is a new start of the app's process: its statics begin empty.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        Radio262658_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    StationServer station;

    /**
     * Starts the station server that the stations' addresses name.
     */
    Host withStation() throws java.io.IOException {
        station = new StationServer(stationPort());
        station.start();
        return this;
    }

    void close() {
        if (station != null) {
            station.stop();
        }
    }

    /**
     * Launches the radio screen, runs what it starts, and lays it out.
     */
    org.robolectric.android.controller.ActivityController<Radio262658> launch() {
        org.robolectric.android.controller.ActivityController<Radio262658> controller = Robolectric.buildActivity(Radio262658.class).setup();
        run();
        layout(controller.get());
        return controller;
    }

    static Playlist playlist(Radio262658 activity) {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /**
     * The port of the station server that the stations' addresses name.
     */
    int stationPort() {
        return android.net.Uri.parse(app.getResources().getStringArray(R.array.Radio262658_track_files)[0]).getPort();
    }

    /**
     * Lays the screen out at the display's size, as a frame would.
     */
    static void layout(android.app.Activity activity) {
        android.view.View screen = activity.getWindow().getDecorView();
        android.util.DisplayMetrics display = activity.getResources().getDisplayMetrics();
        screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(display.widthPixels, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(display.heightPixels, android.view.View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, display.widthPixels, display.heightPixels);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Runs until no intent waits and the main thread is idle.
     */
    Host run() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            Service service = service(classOf(intent));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
        throw new IllegalStateException("services keep starting each other");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part under Robolectric, which runs no services by itself: it creates the
 * services the app binds or starts, hands the app their binders, delivers every started-service
 * intent to its service, and tells MediaPlayer's shadow what each data source is (a 2 s track).
 */
final class AppHost {
    /**
     * The package prefix that the app's actions and extra names start with.
     */
    static final String P = "com.elmemex.dev.momolandfullsongfree.mp3.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists bound intents among the started ones; these are only ever bound. */
    private final List<Intent> bindOnly = new ArrayList<>();
    /** Every started-service intent delivered, in order. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    AppHost() {
        // Cleared before the services are created, so their receivers register in a new manager.
        forgetBroadcastManager();
        // Every data source plays 2000 ms and prepares with no delay. The screen checks rely on
        // the "0:02" this gives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // bindable hands bindService the binder for a matching intent. START and AudioCacheService
        // intents are only bound, so they are skipped when they show up among started intents.
        // PLAY is also started, so it is not listed.
        bindOnly.add(bindable(new Intent(P + "audio.action.START", null, app, AudioService.class)));
        bindable(new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
    }

    /** Each run is a fresh process: no receivers or services are left to a later test. */
    private static void forgetBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Nulls the static singleton, so the next getInstance builds a new manager.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A stream server on a free localhost port whose status page /7.html holds line. */
    static HttpServer statusPage(String line) throws IOException {
        // Port 0 takes a free port, which callers read from getAddress().getPort(). A backlog of 0
        // uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // Sending the exact length lets the client read the body to its end.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return server;
    }

    void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        forgetBroadcastManager();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        // One instance per class, created on first use, so binding and starting reach the same
        // service.
        return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
    }

    private Intent bindable(Intent intent) {
        Service service = service(serviceClass(intent));
        // onBind is called once here; every later bind with this intent gets that binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            // filterEquals compares action, data, type, component and categories, but not extras.
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers started-service intents and runs the main thread until done holds (60 s at most). */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            Intent intent;
            // Drains the queue each round, since one intent's handling can start others.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBindOnly(intent)) {
                    continue;
                }
                started.add(intent);
                // Start ids count up from 1 across the host's life.
                controller(serviceClass(intent)).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs main-looper messages due within 20 ms of shadow time, including delayed ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; delivered " + started);
            }
            try {
                // Real time for background threads, such as AsyncTasks and the HTTP server, to
                // move on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Callers run start once, then drive playback through playVideo or play and advance time with idle
 * or idleUntil, and must call close, which resets the AppState singleton that every component
 * shares. Events are not captured directly: they are read back from Robolectric's log, where the
 * stub bridge writes each one, so events and logs return the whole history of the current test.
 * The loopback HTTP server is started lazily by the first url call and stopped in close.
 */
package com.beldemex.mopartyla;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The hosts' part of the app, for the example and the tests. As Android would, it launches
 * MainActivity with MediaPlayerService built, started and bound; as React Native would, it
 * creates the modules and view managers from MainApplication's package list and one RCTTECPlayer
 * view. The JS side is played by the caller.
 */
final class AppHost implements AutoCloseable {
    /**
     * The exact lines the stub bridge logs for state changes: event name, a space, then the map
     * printed in insertion order.
     */
    static final String PLAYING = "onChangeState {state=playing}";
    static final String PAUSED = "onChangeState {state=paused}";
    static final String ENDED = "onChangeState {state=ended}";
    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * Only built here; start creates it so its binder exists before the activity binds.
     */
    final ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class);
    final Map<String, NativeModule> modules = new HashMap<>();
    final Map<String, ViewManager> viewManagers = new HashMap<>();
    ActivityController<MainActivity> activity;
    TECPlayerBridgeManager player;
    View view;
    private HttpServer server;

    AppHost start() {
        // ExoPlayer keeps codec lists in statics, which outlive a test in Robolectric's sandbox.
        MediaCodecUtil.clearDecoderInfoCache();
        Intent bindIntent = new Intent(app, MediaPlayerService.class);
        // Must precede the activity's setup, since onCreate calls bindService and Robolectric
        // answers it with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                bindIntent.getComponent(), service.create().get().onBind(bindIntent));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records the activity's startService; this delivers that intent to the
        // service with start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        // One context shared by every module, so all their events land in the same log.
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        for (ReactPackage reactPackage : app.getReactNativeHost().getPackages()) {
            // Keyed by getName, which is how tests fetch TECPlayerBridgeManager and RCTTECPlayer.
            reactPackage.createNativeModules(reactContext).forEach(m -> modules.put(m.getName(), m));
            reactPackage.createViewManagers(reactContext).forEach(v -> viewManagers.put(v.getName(), v));
        }
        idle(0); // the shared player is created on the main looper
        player = (TECPlayerBridgeManager) modules.get("TECPlayerBridgeManager");
        view = viewManagers.get("RCTTECPlayer").createView(new ThemedReactContext(activity.get()));
        return this;
    }

    /** JS's call: plays url under title, with the resolved URL in the metadata. */
    void playVideo(String url, String title, String resolvedUrl) {
        WritableMap metadata = Arguments.createMap();
        metadata.putString("title", title);
        metadata.putString("videoUrl", resolvedUrl);
        player.playVideo(url, metadata);
    }

    /** Plays a file of src/test/resources from the loopback server until JS hears playing. */
    void play(String name) throws Exception {
        String url = url(name);
        // Counting first means a second play waits for a new playing event rather than matching
        // one already logged.
        int playing = Collections.frequency(events(), PLAYING);
        playVideo(url, name, url);
        assertTrue(events().toString(), idleUntil(() -> Collections.frequency(events(), PLAYING) > playing));
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper in 20 ms steps, letting the player's threads work, for at most 20 s. */
    boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // Example: 1000 rounds of 20 ms give at most 20 s of looper time, while the 2 ms sleeps
        // give the player's own threads real wall time to load and decode.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(2);
        }
        return done.getAsBoolean();
    }

    /** The events that reached JS, as "name {key=value, ...}". */
    static List<String> events() {
        return logs("ReactNativeJS");
    }

    static List<String> logs(String tag) {
        // ShadowLog keeps every message of the test in order, so indexes stay stable between
        // calls.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the one the service posts under, as NotificationTest checks against the
        // foreground id.
        return shadowOf(manager).getNotification(1);
    }

    /** The notification's title and buttons, and whether it is ongoing. */
    String describeNotification() {
        Notification notification = notification();
        if (notification == null) {
            return "none";
        }
        // For a playing item this reads, for example, tone.mp3 [Previous, Pause, Next] ongoing.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + Arrays.toString(
                Arrays.stream(notification.actions).map(action -> action.title).toArray())
                + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : "");
    }

    /** Serves a file of src/test/resources on 127.0.0.1, with byte ranges. */
    String url(String name) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] body;
                // The request path starts with a slash, so the resource is looked up from the
                // classpath root.
                try (InputStream in = AppHost.class.getResourceAsStream(exchange.getRequestURI().getPath())) {
                    body = in.readAllBytes();
                }
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Only the start of the range is used and the whole tail is sent. Example: a 1000
                // byte file and Range bytes=100- give Content-Range bytes 100-999/1000, status 206
                // and 900 bytes.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                if (range != null) {
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                }
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, from, body.length - from);
                } catch (IOException closedByPlayer) {
                    // the player stopped reading
                }
            });
            server.start();
        }
        // Port 0 let the system pick a free port, which is read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // Tests such as AnalyticsTest may have destroyed the activity already, so a second destroy
        // is skipped.
        if (!activity.get().isDestroyed()) {
            activity.destroy();
        }
        service.destroy();
        // as when a new module replaces the player: the pause also stops its position timer
        AppState.instance.getPlayer().stop();
        AppState.instance.getPlayer().release();
        // Runs whatever stop and release posted to the main looper before the references are
        // dropped.
        idle(0);
        // Clearing the singleton keeps the next test's start from finding this test's player,
        // bridge or service.
        AppState.instance.setPlayer(null);
        AppState.instance.setPlayerBridge(null);
        AppState.instance.setNowPlayingListener(null);
        if (server != null) {
            server.stop(0);
        }
    }
}

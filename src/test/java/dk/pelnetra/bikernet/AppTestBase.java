/*
 * Gives the test classes one way to drive the app under Robolectric. Before each test, startServer
 * serves a temporary www directory holding an empty prod folder. launch stores the settings and
 * brings up the activity and the service, and helpers feed in network changes, GPS fixes and
 * looper time. Subclasses must call launch before internet, page or webView, since those read
 * activity. Work posted to the main looper runs only when idle, fix or until drains it, so
 * assertions on broadcasts follow one of them.
 */
package dk.pelnetra.bikernet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import trackerserver.TrackerServer;

/**
 * Starts the app as a user would, against the stand-in tracker server: MainActivity launched, the
 * service built from the intent it started. Every MAIN_MSG message is also kept in appMessages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app = RuntimeEnvironment.getApplication();
    File www;
    TrackerServer server;
    MainActivity activity;
    Intent startedService;
    ServiceController<MainService> serviceController;
    MainService service;
    /**
     * Entries have the form "type:value", for example "log:Geofences added: 2".
     */
    List<String> appMessages = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        new File(www, "prod").mkdirs();
        // serverUrl asks the server for its port rather than assuming one.
        server = new TrackerServer(0, www);
        // Registered on the application before any launch, so messages sent during startup are
        // caught too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                appMessages.add(intent.getStringExtra("type") + ":" + intent.getStringExtra("value"));
            }
        }, new IntentFilter("com.example.bnet.MAIN_MSG"), Context.RECEIVER_EXPORTED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    String serverUrl() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    /** Launches the app with the given settings (key, value, ...) stored first. */
    void launch(String... settings) throws Exception {
        var prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit();
        prefs.putString("serverurl", serverUrl());
        // Settings come in pairs, and an odd count makes settings[i + 1] throw. A pair with the
        // key serverurl overrides the value written above.
        for (int i = 0; i < settings.length; i += 2) prefs.putString(settings[i], settings[i + 1]);
        // commit writes synchronously, before the activity is built and reads the preferences.
        prefs.commit();
        // setup() runs create, start, postCreate, resume and visible, so onCreate has already
        // asked for the service and started the Updater.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startedService = shadowOf(app).getNextStartedService();
        // Robolectric only records startForegroundService, so the service is built from that
        // recorded intent. It is then created and given onStartCommand with flags 0 and start id
        // 1.
        serviceController = Robolectric.buildService(MainService.class, startedService).create().startCommand(0, 1);
        service = serviceController.get();
        // join blocks until that thread ends; whatever it posted to the main looper runs in the
        // idle() that follows.
        service.getInfoThread.join();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView webView() {
        return activity.findViewById(R.id.webview_main);
    }

    /** What the page calls through its JavaScript interface. */
    MainActivity.PageInterface page() {
        return (MainActivity.PageInterface) shadowOf(webView()).getJavascriptInterface("BikerNet");
    }

    void internet(boolean on) {
        // Each registered callback is called directly with a null Network; MainActivity's
        // callbacks ignore the argument.
        for (var callback : shadowOf(activity.connectivityManager).getNetworkCallbacks()) {
            if (on) callback.onAvailable(null); else callback.onLost(null);
        }
        idle();
    }

    /** A GPS fix, fed through the framework's LocationManager. */
    void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Stamped with the current elapsed realtime, as a live fix would be.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Advances the main looper's clock by four seconds, which delivers the fix and any timers
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // Loops in real time so that background threads, such as network requests, can finish
        // during the 20 ms sleeps. idle() then runs what they posted, and the test fails once
        // 10000 ms have passed.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }
}

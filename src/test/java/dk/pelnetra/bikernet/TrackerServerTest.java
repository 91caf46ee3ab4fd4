/*
 * Runs the service's report path against the local server. Reports wait in svrQueue while offline
 * or while the server is down, and are sent once a connection returns. msgids count up from 0, and
 * stopping the service sends a final report. It also checks the Updater: a version.txt naming a
 * newer version or FORCE leads to a download and an install request with a content URI, while the
 * same, an older or a short version leads to nothing.
 */
package dk.pelnetra.bikernet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.volley.CacheDispatcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import trackerserver.TrackerServer;

public class TrackerServerTest extends AppTestBase {

    Set<String> reportedMsgids() {
        Set<String> ids = new TreeSet<>();
        // A TreeSet drops duplicates, so a report received twice still counts once.
        for (Map<String, String> report : server.reports) ids.add(report.get("msgid"));
        return ids;
    }

    /** The install request among the activities the app started, or null. */
    Intent installRequest() {
        // getNextStartedActivity consumes each intent, so activities started before the install
        // request are dropped and a second call won't find the same request.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction())) return started;
        }
        return null;
    }

    void serve(String name, byte[] content) throws Exception {
        Files.write(new File(www, "prod/" + name).toPath(), content);
    }

    @Test
    public void reportsReachServerAndLeaveTheQueue() throws Exception {
        // With interval 0, each accurate fix in this test leads to a report.
        launch("reportInterval", "0");
        internet(true);
        fix(55.6761, 12.5683, 3f);
        until(() -> service.svrQueue.isEmpty());
        // timestamp is copied from the server's own record because its value isn't known in
        // advance.
        assertEquals(Map.of("msgid", "0", "userid", "NEWUSER", "tripid", service.tripid, "lat", "55.6761", "lon", "12.5683",
                "distance", "0.0", "isfinal", "false", "timestamp", server.reports.get(0).get("timestamp")), server.reports.get(0));

        internet(false);
        fix(55.6764, 12.5683, 3f);
        fix(55.6767, 12.5683, 3f);
        // While offline, both fixes stay queued and the server still holds only the first report.
        assertEquals(2, service.svrQueue.size());
        assertEquals(1, server.reports.size());

        internet(true);
        fix(55.6770, 12.5683, 3f);
        until(() -> service.svrQueue.isEmpty());
        // The fix after reconnecting is msgid 3, and the queued 1 and 2 go out with it.
        assertEquals(Set.of("0", "1", "2", "3"), reportedMsgids());

        page().sendServiceMsg("svrreport", "stop");
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The service is destroyed before waiting for the fifth report, the final one with msgid
        // 4.
        serviceController.destroy();
        until(() -> server.reports.size() == 5);
        assertEquals("true", server.reports.get(4).get("isfinal"));
        assertEquals("4", server.reports.get(4).get("msgid"));
        // Every report went through one shared Volley queue, so one cache dispatcher runs.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count());
    }

    @Test
    public void reportStaysQueuedWhileServerIsDown() throws Exception {
        launch("reportInterval", "0");
        internet(true);
        int port = server.port();
        // With internet still reported on, the request fails with a network error and the report
        // stays queued.
        server.stop();
        fix(55.6761, 12.5683, 3f);
        until(() -> ShadowLog.getLogsForTag("ServerReport").stream().anyMatch(log -> log.msg.startsWith("NETWORK ERROR")));
        assertEquals(1, service.svrQueue.size());

        // Restarted on the same port, because serverurl was stored at launch.
        server = new TrackerServer(port, www);
        fix(55.6764, 12.5683, 3f);
        until(() -> service.svrQueue.isEmpty());
        // The queued report 0 goes out along with the new report 1.
        assertEquals(Set.of("0", "1"), reportedMsgids());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // FORCE must also lead to a download and an install request.
        for (String version : new String[]{"1.3.0", "FORCE"}) {
            byte[] apk = ("APK " + version).getBytes();
            // Written before launch, because MainActivity starts the Updater in onCreate.
            serve("version.txt", (version + "\n").getBytes());
            serve("bikernet-" + version + ".apk", apk);
            launch();
            Intent[] install = new Intent[1];
            until(() -> (install[0] = installRequest()) != null);
            // The APK is offered through a content URI, not a file URI.
            assertEquals("content", install[0].getData().getScheme());
            try (InputStream in = app.getContentResolver().openInputStream(install[0].getData())) {
                assertArrayEquals(apk, in.readAllBytes());
            }
        }
    }

    @Test
    public void sameOlderOrShortVersionDownloadsNothing() throws Exception {
        launch();
        String prefix = MainActivity.unitconfig.serverurl + "prod/";
        // 1.2.0 is the running version, as the updater_ver message shows. 1.1.9 is older, and
        // "1.3" is shorter than five characters.
        for (String version : new String[]{"1.2.0", "1.1.9", "1.3"}) {
            appMessages.clear();
            serve("version.txt", version.getBytes());
            serve("bikernet-" + version + ".apk", "APK".getBytes());
            // get waits up to ten seconds for the check to finish before anything is asserted.
            new Updater(activity, prefix + "version.txt", prefix + "bikernet-", app.getCacheDir()).execute().get(10, TimeUnit.SECONDS);
            idle();
            // The test treats update.apk in the cache directory as the download's target.
            assertFalse(new File(app.getCacheDir(), "update.apk").exists());
            assertNull(installRequest());
            // updater_ver is expected for 1.2.0 and 1.1.9 but not for the three-character "1.3".
            assertEquals(version.length() >= 5, appMessages.contains("updater_ver:1.2.0"));
        }
    }
}

package dk.pelnetra.bikernet;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: starts the app under Robolectric, the Android host here, against the tracker server
 * at -Dserverurl, doing only what the phone would do: launch MainActivity, start the service it
 * asks for, report the network, deliver one GPS fix and run the main looper for ten seconds. The
 * app's log goes to standard output. The README gives the command.
 */
public class RunApp extends AppTestBase {

    @Override
    public void startServer() {
        // No TrackerServer starts here, so server stays null and stopServer must not touch it.
        ShadowLog.stream = System.out;
    }

    @Override
    public void stopServer() {
    }

    @Override
    String serverUrl() {
        return System.getProperty("serverurl");
    }

    @Test
    public void run() throws Exception {
        launch();
        internet(true);
        fix(55.6761, 12.5683, 3f);
        // 100 rounds of a 100 ms sleep. The looper is idled each round so queued work runs.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) idle();
    }
}

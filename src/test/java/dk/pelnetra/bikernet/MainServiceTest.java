/*
 * Checks the foreground notification and its channel after launch. It then checks that two
 * accurate fixes add their distance to the static distanceCovered and produce a gpsreport message,
 * and that a fix with worse accuracy leaves the total unchanged.
 */
package dk.pelnetra.bikernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;

public class MainServiceTest extends AppTestBase {

    @Test
    public void tracksTripDistanceAndReportsIt() throws Exception {
        launch("reportInterval", "0");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bikernet Tracker", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_sservice, notification.getSmallIcon().getResId());
        assertNotEquals(NotificationManager.IMPORTANCE_NONE,
                app.getSystemService(NotificationManager.class).getNotificationChannel("bnet_channel").getImportance());

        fix(55.6761, 12.5683, 3f);
        fix(55.6764, 12.5683, 3f); // about 33 m north
        float distance = MainService.distanceCovered;
        // 0.0003 degrees of latitude is about 111340 m × 0.0003 ≈ 33.4 m, and the delta of 1 m
        // allows for the method used to compute it.
        assertEquals(33.4f, distance, 1f);
        // The report carries the same float as distanceCovered, written by Java's string
        // conversion.
        assertTrue(appMessages.contains("gpsreport:55.6764;12.5683;" + distance + ";" + service.tripid));

        fix(55.6770, 12.5683, 5f); // not accurate enough
        assertEquals(distance, MainService.distanceCovered, 0f);
    }
}

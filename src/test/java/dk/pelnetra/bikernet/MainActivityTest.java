/*
 * Tests the app end to end through launch: default settings and page load, geofences from the page
 * producing enter and leave logs and SMS, page commands reaching the service and coming back, and
 * a ringing call forwarded to the page once. The geofence tests move between fixed coordinates
 * with GPS fixes. Every SMS check reads the shadow's last sent message, so a step that sends
 * nothing leaves the earlier message in place.
 */
package dk.pelnetra.bikernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

public class MainActivityTest extends AppTestBase {
    // Two fences 1 km apart at 55.6761 N, 12.5683 E and 12.5843 E, radius 100 m.
    static final String FENCES = "[{\"id\":\"home\",\"lat\":\"55.6761\",\"lon\":\"12.5683\",\"radius\":\"100\",\"label\":\"Home\","
            + "\"arr_phone\":\"11111111\",\"arr_message\":\"Home; safe\",\"dep_phone\":\"22222222\",\"dep_message\":\"Left home\"},"
            + "{\"id\":\"work\",\"lat\":\"55.6761\",\"lon\":\"12.5843\",\"radius\":\"100\",\"label\":\"Work\","
            + "\"arr_phone\":\"%s\",\"arr_message\":\"At work\",\"dep_phone\":\"\",\"dep_message\":\"\"}]";

    /**
     * The shadow keeps only the last text sent, so each check sees the most recent SMS.
     */
    ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void startStoresDefaultsShowsServerPageAndStartsService() throws Exception {
        launch();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // These are values the app stored on first start, because launch wrote only serverurl.
        assertEquals("NEWUSER", prefs.getString("userid", null));
        assertEquals("30", prefs.getString("reportInterval", null));
        assertEquals("no", prefs.getString("useSensors", null));
        assertEquals(serverUrl() + "prod/", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(MainService.class.getName(), startedService.getComponent().getClassName());
    }

    @Test
    public void geofenceEventsAreLoggedAndSendSms() throws Exception {
        launch("reportInterval", "3600");
        // %s fills in the work fence's arr_phone, here "33333333".
        page().sendServiceMsg("geofences", String.format(FENCES, "33333333"));
        idle();
        assertTrue(appMessages.contains("log:Geofences added: 2"));

        fix(55.6761, 12.5683, 3f); // inside home: the trip's first event sends no SMS
        assertTrue(appMessages.contains("log:Geofence entered: home"));
        assertNull(sms().getLastSentTextMessageParams());

        // 12.5763 is 0.008 degrees east of home, about 500 m at this latitude (0.008 × 111320 ×
        // cos 55.68° ≈ 502 m), so it lies outside both 100 m radii.
        fix(55.6761, 12.5763, 3f); // between the two
        assertTrue(appMessages.contains("log:Geofence left: home"));
        // Leaving home uses that fence's dep_phone and dep_message.
        assertEquals("22222222", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Left home", sms().getLastSentTextMessageParams().getText());

        fix(55.6761, 12.5843, 3f); // inside work
        assertTrue(appMessages.contains("log:Geofence entered: work"));
        assertEquals("33333333", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("At work", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void geofenceWithoutPhoneSendsNoSms() throws Exception {
        launch("reportInterval", "3600");
        // Here the work fence's arr_phone is empty.
        page().sendServiceMsg("geofences", String.format(FENCES, ""));
        idle();
        fix(55.6761, 12.5683, 3f);
        fix(55.6761, 12.5763, 3f);
        // Clears the "Left home" SMS so the null check below sees only what entering work sends.
        sms().clearLastSentTextMessageParams();

        fix(55.6761, 12.5843, 3f);
        assertTrue(appMessages.contains("log:Geofence entered: work"));
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void pageCommandsReachTheService() throws Exception {
        launch();
        page().sendServiceMsg("getstate", "");
        idle();
        // getstate is answered with runstate, which comes back through MAIN_MSG and reaches the
        // page as JavaScript.
        assertEquals("onAppMessage(\"runstate\",\"true\")", shadowOf(webView()).getLastEvaluatedJavascript());

        page().setConfig("reportInterval", "5");
        idle();
        assertEquals("5", MainActivity.unitconfig.reportInterval);
        // getConfig joins key=value pairs with semicolons, and the semicolons on both sides make
        // the check match the whole key.
        assertTrue(page().getConfig().contains(";reportInterval=5;"));

        page().sendServiceMsg("svrreport", "stop");
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After stop, the service has stopped itself and no longer holds its foreground
        // notification.
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void ringingCallNumberReachesThePageOnce() throws Exception {
        launch();
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+4512345678");
        app.sendBroadcast(ringing);
        idle();
        assertEquals("onAppMessage(\"IncomingCall\",\"+4512345678\")", shadowOf(webView()).getLastEvaluatedJavascript());

        // The same intent is sent again with the state changed to OFFHOOK. The number stays on it,
        // yet no second IncomingCall message may follow.
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK); // answered
        app.sendBroadcast(ringing);
        idle();
        // Counted in appMessages rather than read from the last JavaScript, because a later,
        // different message would hide a repeat there.
        assertEquals(1, appMessages.stream().filter(message -> message.startsWith("IncomingCall:")).count());
    }
}

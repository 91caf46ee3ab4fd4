/*
 * Bridges a WebView page and MainService with broadcasts. Page calls made through PageInterface go
 * out as SERVICE_MSG broadcasts from sendServiceMsg. MAIN_MSG broadcasts from the service reach
 * broadcastReceiver, which handles the sendsms and serviceready types and then forwards each
 * message to the page's onAppMessage function. The default-network callback keeps internetState
 * current and pushes each change to the service. unitconfig is static and is rebuilt on every
 * onCreate, so PageInterface reads the settings loaded by the latest activity.
 */
package dk.pelnetra.bikernet;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * The app's screen: the tracker server's page in a WebView. It loads the settings, starts
 * MainService and the Updater, and passes messages between the page and the service.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Static, so it is reachable without this instance. onCreate replaces it with a fresh object
     * filled from the shared preferences.
     */
    public static uConfiguration unitconfig;
    WebView webView;
    ConnectivityManager connectivityManager;
    /**
     * Null until the first network callback arrives, then "on" or "off".
     */
    String internetState;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");
            try {
                if ("sendsms".equals(type)) {
                    // "phone;message"
                    String[] sms = value.split(";", 2);
                    // The limit of 2 keeps later semicolons in the text, so "11111111;Home; safe"
                    // gives phone "11111111" and message "Home; safe". A value with no semicolon
                    // makes sms[1] throw, and the catch below logs it.
                    SmsManager.getDefault().sendTextMessage(sms[0], null, sms[1], null, null);
                }
                // The service may have missed the network state sent before it was ready.
                if ("serviceready".equals(type) && internetState != null) {
                    sendServiceMsg("internetstate", internetState);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() + " --- " + ex.getStackTrace());
            }
            // This sits after the try, so every message reaches the page, sendsms and failed ones
            // included. JSONObject.quote escapes quotes and backslashes so each value becomes a
            // valid JavaScript string literal, for example onAppMessage("runstate","true").
            webView.evaluateJavascript("onAppMessage(" + JSONObject.quote(type) + "," + JSONObject.quote(value) + ")", null);
        }
    };

    /**
     * Registered as the default-network callback, so the state follows the default network as it
     * comes and goes.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            internetState = "on";
            sendServiceMsg("internetstate", internetState);
        }

        @Override
        public void onLost(Network network) {
            internetState = "off";
            sendServiceMsg("internetstate", internetState);
        }
    };

    /**
     * What the page can call, as window.BikerNet.
     */
    public class PageInterface {
        @JavascriptInterface
        public void sendServiceMsg(String type, String value) {
            MainActivity.this.sendServiceMsg(type, value);
        }

        @JavascriptInterface
        public String getConfig() {
            return unitconfig.getConfigAsString();
        }

        @JavascriptInterface
        public void setConfig(String key, String value) {
            // Only the key travels in the broadcast; the new value is already in the shared
            // unitconfig.
            unitconfig.setConfigValue(key, value);
            MainActivity.this.sendServiceMsg("updateconfig", key);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unitconfig = new uConfiguration();
        // Must run before the page URL and the Updater URLs are built from serverurl below.
        unitconfig.getConfig(getSharedPreferences(getPackageName(), MODE_PRIVATE));

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview_main);
        webView.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl so that window.BikerNet exists once the page's scripts run.
        webView.addJavascriptInterface(new PageInterface(), "BikerNet");
        webView.loadUrl(unitconfig.serverurl + "prod/");

        // Not exported, so only broadcasts from within this app reach the receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("com.example.bnet.MAIN_MSG"), ContextCompat.RECEIVER_NOT_EXPORTED);
        connectivityManager = getSystemService(ConnectivityManager.class);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        // requestPermissions returns at once, so the service below starts without waiting for the
        // user's answer.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS}, 1);
        startForegroundService(new Intent(this, MainService.class));

        new Updater(this, unitconfig.serverurl + "prod/version.txt", unitconfig.serverurl + "prod/bikernet-", getCacheDir()).execute();
    }

    @Override
    protected void onDestroy() {
        // Undoing both registrations stops a destroyed activity from getting callbacks after a new
        // instance registers its own.
        connectivityManager.unregisterNetworkCallback(networkCallback);
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    // Send a command to MainService
    void sendServiceMsg(String type, String value) {
        Intent in = new Intent();
        in.setAction("com.example.bnet.SERVICE_MSG");
        // setPackage limits delivery to receivers in this app.
        in.setPackage(getPackageName());
        in.putExtra("type", type);
        in.putExtra("value", value);
        sendBroadcast(in);
    }
}

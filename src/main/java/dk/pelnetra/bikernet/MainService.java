/*
 * Runs a foreground tracking service that turns fused location fixes into trip reports and
 * geofence arrival or departure messages. onCreate builds a receiver for command broadcasts on the
 * SERVICE_MSG action. On a background thread it registers that receiver and starts location
 * updates, plus the accelerometer when configured. Each fix passes through mLocationCallback,
 * which adds to distanceCovered, queues and posts a ServerReport once reportInterval seconds have
 * passed, and checks each geofence. Reports wait in svrQueue until a send gets the reply "0".
 * Output to the rest of the app goes out through sendServiceMsg as MAIN_MSG broadcasts carrying a
 * type and a value. onDestroy sends a report marked final and then removes the location callback
 * and the receiver.
 */
package dk.pelnetra.bikernet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service {

    private static final String TAG = "MainService";
    private GeofencingClient geofencingClient;
    FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Metres summed from Location.distanceBetween over accepted fixes; being static it can be read
     * without a service instance, and it is reset to 0 on every start command.
     */
    public static float distanceCovered;
    PowerManager.WakeLock wakeLock;
    Thread getInfoThread;
    private boolean isRunning = false;
    private boolean hasInternet = false;
    LocationManager locationManager;
    BroadcastReceiver broadcastReceiver;
    LocalBroadcastManager broadcaster;
    /**
     * Previous fix, null until the first one arrives, so the first fix adds no distance; onDestroy
     * also uses it for the final report.
     */
    private LocationResult mLastLocation;
    String tripid, userid;
    /**
     * Both hold epoch seconds; lastreport starting at 0 makes the first fix's age the whole
     * current epoch time, so the first fix reports at once.
     */
    long lastreport = 0, lastsensor = 0;
    int reportinterval = 30; // Seconds
    /**
     * Becomes the msgid of the next report and is only ever incremented, so ServerReport can match
     * its acknowledgement to exactly one queued entry within this service instance.
     */
    int reportid = 0;
    /**
     * Reports not yet acknowledged; sendLocationReport appends here and ServerReport's response
     * callback removes entries, both on the main thread.
     */
    List<ServerReport> svrQueue = new ArrayList<>();

    // Sensorz
    private SensorManager sensorManager;
    private Sensor sensor = null;
    /**
     * Threshold in m/s² for the change of one axis between evaluated readings, e.g. 9.81 then 9.95
     * differs by 0.14 and counts as moving.
     */
    private double axissensitivity = 0.10; // Sensitivity for movement detection
    private float lastXaxis = 0, lastYaxis = 0, lastZaxis = 0;
    boolean isMoving = false;

    // Geofence entered/left
    List<geofence> geofences = new ArrayList<>();
    /**
     * While true, the next geofence event whose fence has both a phone and a message sends no SMS
     * and clears this flag; events on fences lacking either leave it set.
     */
    private boolean initialGeofenceCheck = true;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Every start command begins a new trip: fresh tripid, distance back to 0 and the SMS
     * suppression re-armed. START_STICKY makes the system recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            isRunning = true;
            distanceCovered = 0;
            tripid = UUID.randomUUID().toString();
            Log.i(TAG,"Service onStart - userid: " + MainActivity.unitconfig.userid);
            // Every start command posts the notification under the same id 101, so it is replaced
            // rather than added.
            startForeground(101, updateNotification());
            initialGeofenceCheck = true;
        } catch (Exception ex) {
            // The failure is only logged; START_STICKY is still returned.
            Log.e(TAG, ex.getMessage() + " --- " + ex.getStackTrace());
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        try {
            Log.i(TAG, "Service created, reading config..");
            // Config is loaded before anything reads unitconfig; it is loaded again on the worker
            // thread and on each "updateconfig" message.
            MainActivity.unitconfig.loadConfig();
            geofencingClient = LocationServices.getGeofencingClient(this);

            // Registered without a handler, onReceive runs on the main thread, the same thread as
            // the location callback, so geofences and hasInternet are changed and read without
            // locking. Every message must carry both "type" and "value" extras, since a missing
            // one makes trim throw.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String type = intent.getStringExtra("type").trim();
                    String value= intent.getStringExtra("value").trim();
                    Log.i(TAG,"Broadcast msg: " + type + " ==> " + value);
                    if (type.equals("hudstatus")) {
                        if (value.equals("on")) {
                            Log.i(TAG," +++++++++++ HUD IS ON!");
                        } else {
                            Log.i(TAG," +++++++++++ HUD IS OFF!");
                        }
                    }
                    if (type.equals("updateconfig")) {
                        MainActivity.unitconfig.loadConfig();
                        Log.i(TAG,"Reloading config");
                    }
                    // stopSelf leads to onDestroy, which sends the final report before tearing
                    // down.
                    if (type.equals("svrreport") && value.equals("stop")) {
                        stopForeground(true);
                        stopSelf();
                    }

                    // The value must be a JSON array of objects each holding all nine keys; the
                    // list is cleared first, so a missing key at index 2 throws and leaves entries
                    // 0 and 1 in place, and entered or left state of earlier objects is not
                    // carried over.
                    if (type.equals("geofences")) {
                        try {
                            JSONArray jsonArray = new JSONArray(value);
                            geofences.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                geofence tmpGeofence = new geofence();
                                tmpGeofence.id = jsonObject.getString("id");
                                tmpGeofence.lat = jsonObject.getString("lat");
                                tmpGeofence.lon = jsonObject.getString("lon");
                                tmpGeofence.radius = jsonObject.getString("radius");
                                tmpGeofence.arr_phone = jsonObject.getString("arr_phone");
                                // Semicolons are stripped because the "sendsms" value joins phone
                                // and message with ';', so one inside the message would add a
                                // separator.
                                tmpGeofence.arr_message = jsonObject.getString("arr_message").replace(";","");
                                tmpGeofence.dep_phone = jsonObject.getString("dep_phone");
                                tmpGeofence.dep_message = jsonObject.getString("dep_message").replace(";","");
                                tmpGeofence.label = jsonObject.getString("label");
                                // Add to geofences
                                geofences.add(tmpGeofence);

                            }
                            syslog("Geofences added: " + geofences.size());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (type.equals("internetstate")) {
                        Log.i(TAG,"Internet state update: " + value);
                        syslog("Internet state change: " + value);
                        if (value.equals("on")) {
                            // hasInternet only decides in sendLocationReport whether the queue is
                            // posted; it starts false, so reports queue until an "on" message
                            // arrives.
                            hasInternet = true;
                        } else {
                            hasInternet = false;
                        }
                    }
                    // Answers with "runstate" and the text "true" or "false".
                    if (intent.getStringExtra("type").equals("getstate")) {
                        sendServiceMsg("runstate", isRunning + "");
                    }
                }
            };

            // Start a new Thread
            getInfoThread = new Thread() {
                public void run() {
                    try {
                        // The thread registers the receiver, gets the broadcaster, reloads config
                        // and calls StartServices, then ends; the location callback still runs on
                        // the main looper.
                        ContextCompat.registerReceiver(MainService.this, broadcastReceiver, new IntentFilter("com.example.bnet.SERVICE_MSG"), ContextCompat.RECEIVER_NOT_EXPORTED);
                        broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
                        // Refresh config
                        MainActivity.unitconfig.loadConfig();
                        StartServices();
                    } catch (Exception ex) {
                        Log.d(TAG, "Exception run() services: " + ex.getMessage());
                    }
                }
            };
            getInfoThread.start();
            // Sent right after starting the thread without waiting for it, so this can go out
            // before the receiver is registered and before location updates begin.
            sendServiceMsg("serviceready","1");
        } catch (Exception ex) {
            Log.d(TAG, "Exception onCreate(): " + ex.getMessage());
        }
    }

    /**
     * Builds the ongoing notification that opens MainActivity when tapped; on Android O and newer
     * the channel is created on each call, and creating an existing channel id again keeps it in
     * place. Any exception yields null.
     */
    private Notification updateNotification() {
        try {
            Context context = getApplicationContext();
            PendingIntent action = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            final NotificationManager mNotificationManager;
            mNotificationManager = (NotificationManager) MainService.this.getSystemService(Context.NOTIFICATION_SERVICE);

            final NotificationCompat.Builder builder;

            // Notification channels exist only from API 26, so older versions use the builder
            // without a channel id.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                String CHANNEL_ID = "bnet_channel";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "BikerNet", NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Bikernet Tracking Service");
                mNotificationManager.createNotificationChannel(channel);

                builder = new NotificationCompat.Builder(MainService.this,CHANNEL_ID);

            } else {
                builder = new NotificationCompat.Builder(context);
            }
            return builder.setContentIntent(action)
                    .setContentTitle("Bikernet Tracker")
                    .setTicker("Ticker")
                    .setContentText("Tracker din rejse")
                    .setSmallIcon(R.drawable.ic_sservice)
                    .setContentIntent(action)
                    .setOngoing(true).build();
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage() + " --- " + ex.getStackTrace());
            return null;
        }

    }

    public void StartServices() {
        try {
            runLocationService();
            Log.i(TAG," ++++++ Location service started - interval: " + MainActivity.unitconfig.reportInterval);
            // Movement is assumed here until the sensor listener, registered when useSensors is
            // "yes", reports otherwise.
            isMoving = true;
            // useSensors must equal "yes" exactly; a null value throws here after location updates
            // have already started, and the exception is caught below.
            if (MainActivity.unitconfig.useSensors.equals("yes")) runMotionSensorService();
        } catch (Exception ex) {
            Log.d(TAG, "Exception start service(): " + ex.getMessage());
        }
    }

    private void runMotionSensorService() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The sampling period is in microseconds, so 1,000,000 asks for about one reading per
        // second; it is only a hint, which is why onSensorChanged throttles itself as well.
        sensorManager.registerListener(onSensorChanged, sensor,1000000);
    }

    private void runLocationService() {
        try {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(3000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Any earlier registration of the same callback is removed before requesting, so
            // repeated starts do not deliver each fix twice.
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            // Passing the main looper makes onLocationResult run on the main thread, alongside the
            // broadcast receiver.
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest,mLocationCallback, Looper.getMainLooper()).addOnSuccessListener( new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failed request is only logged; nothing retries it.
                    Log.i(TAG, " --- GPS API FAILURE: " + e.getMessage());
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + " --- " + ex.getStackTrace());
        }
    }

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                try {
                    float[] distanceResults = new float[1];
                    if (mLastLocation != null) {
                        // Calculate distance covered
                        float accuracy = locationResult.getLastLocation().getAccuracy();
                        // Distance counts only when the newest fix is more accurate than 5 m, yet
                        // mLastLocation advances on every fix: with fixes A (3 m), B (8 m), C (3
                        // m), the A-to-B leg is dropped and B-to-C is added.
                        if (accuracy < 5f) {
                            Location.distanceBetween(mLastLocation.getLastLocation().getLatitude(), mLastLocation.getLastLocation().getLongitude(), locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude(), distanceResults);
                            distanceCovered += distanceResults[0];
                            Log.i(TAG, "Distance covered : " + distanceResults[0] + " - accuracy: " + accuracy);
                        }
                    }
                    mLastLocation = locationResult;

                    // Example: lastreport 1000, now 1031, reportInterval "30" gives age 31 ≥ 30,
                    // so a report is sent. A non-numeric interval throws, and the outer catch then
                    // skips the geofence check for this fix.
                    long age = ((System.currentTimeMillis() / 1000L) - lastreport);
                    if (age >= Integer.parseInt(MainActivity.unitconfig.reportInterval)) {
                        sendLocationReport(locationResult,false);
                    }

                    // Geofences
                    if (geofences.size() > 0) {
                        try {
                            for (int i = 0; i < geofences.size(); i++) {
                                geofence tmpGeofence = geofences.get(i);
                                // The fence centre is parsed to float before being widened to
                                // double, and distanceResults is reused from the distance step.
                                Location.distanceBetween(Float.parseFloat(tmpGeofence.lat), Float.parseFloat(tmpGeofence.lon), locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude(), distanceResults);

                                // Per fence: the first fix inside fires entered; leaving after
                                // that fires left and sets hasLeft; the next fix inside only
                                // clears hasLeft, so entered fires again on the second consecutive
                                // fix inside. A fence whose first fix is outside fires nothing
                                // until it is entered.
                                if (distanceResults[0] < Integer.parseInt(tmpGeofence.radius)) {
                                    // Entering radius
                                    if (!tmpGeofence.hasEntered) {
                                        if (!tmpGeofence.hasLeft) {
                                            event_GeofenceEntered(tmpGeofence);
                                            tmpGeofence.hasEntered = true;
                                        }
                                    }
                                    tmpGeofence.hasLeft = false;
                                }
                                // A fix exactly at the radius counts as outside.
                                if (distanceResults[0] >= Integer.parseInt(tmpGeofence.radius)) {
                                    if (!tmpGeofence.hasLeft) {
                                        if (tmpGeofence.hasEntered) {
                                            event_GeofenceLeft(tmpGeofence);
                                            tmpGeofence.hasLeft = true;
                                        }
                                    }
                                    tmpGeofence.hasEntered = false;
                                }
                            }
                        } catch(Exception ex) {
                            // A bad lat, lon or radius in one fence ends the loop, so later fences
                            // are not checked for this fix.
                            syslog("EXCEPTION geofence: " + ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage() + " --- " + ex.getStackTrace());
                }
            }
        }
    };

    /**
     * Sends "sendsms" as "phone;message" unless this is the first qualifying event since start;
     * with an empty phone or message it only logs and leaves initialGeofenceCheck unchanged.
     */
    private void event_GeofenceEntered(geofence targetgeofence) {
        Log.i(TAG,"GEOFENCE EVENT: ENTERED " + targetgeofence.label);
        syslog("Geofence entered: " + targetgeofence.id);
        if (!targetgeofence.arr_phone.isEmpty() && !targetgeofence.arr_message.isEmpty()) {
            if (!initialGeofenceCheck) {
                syslog("Sending sms: " + targetgeofence.arr_message);
                sendServiceMsg("sendsms", targetgeofence.arr_phone + ";" + targetgeofence.arr_message);
            }
            initialGeofenceCheck = false;
        }
    }

    /**
     * Mirrors event_GeofenceEntered using the departure phone and message.
     */
    private void event_GeofenceLeft(geofence targetgeofence) {
        Log.i(TAG,"GEOFENCE EVENT: LEFT " + targetgeofence.label);
        syslog("Geofence left: " + targetgeofence.id);

        if (!targetgeofence.dep_phone.isEmpty() && !targetgeofence.dep_message.isEmpty()) {
            if (!initialGeofenceCheck) {
                syslog("Sending sms: " + targetgeofence.dep_message);
                sendServiceMsg("sendsms", targetgeofence.dep_phone + ";" + targetgeofence.dep_message);
            }
            initialGeofenceCheck = false;
        }
    }

    /**
     * Builds one report from the given fix, queues it, posts the whole queue when online, then
     * updates lastreport and tells the app the new position.
     */
    private void sendLocationReport(LocationResult locationResult, boolean isFinal) {
        try {
            ServerReport svrReport = new ServerReport();
            svrReport.addField("msgid", reportid + "");
            svrReport.addField("userid", MainActivity.unitconfig.userid);
            svrReport.addField("timestamp", (System.currentTimeMillis() / 1000L) + "");
            // With a null locationResult (onDestroy before any fix) this throws before the report
            // is queued, so nothing is sent and reportid is unchanged.
            svrReport.addField("lat", locationResult.getLastLocation().getLatitude() + "");
            svrReport.addField("lon", locationResult.getLastLocation().getLongitude() + "");
            svrReport.addField("tripid", tripid);
            svrReport.addField("isfinal", "" + isFinal);
            svrReport.addField("distance", distanceCovered + "");
            svrQueue.add(svrReport);
            reportid++;

            // Each queued report is posted, including ones posted on an earlier call that have not
            // yet had a "0" reply, since only that reply removes them; the loop and the removals
            // both run on the main thread, so the list does not shrink mid-loop.
            if (hasInternet) {
                // Send report from queue if any
                Log.i(TAG, "Sending position reports, queue size: " + svrQueue.size());
                for (int i = 0; i < svrQueue.size(); i++) {
                    ServerReport tmp = svrQueue.get(i);
                    tmp.sendReport(getApplicationContext(), svrQueue, "prod/report.php");
                }
            } else {
                Log.i(TAG,"Network is off, so queueing location reports, size: " + svrQueue.size());
                syslog("Network is off, so queueing location reports, size: " + svrQueue.size());
            }

            // Set even when offline, so queued reports also follow the report interval.
            lastreport = (System.currentTimeMillis() / 1000L);
            // The value is "lat;lon;distance;tripid", which the receiving side must split on ';'.
            sendServiceMsg("gpsreport", locationResult.getLastLocation().getLatitude() + ";" + locationResult.getLastLocation().getLongitude() + ";" + distanceCovered + ";" + tripid);
            Log.i(TAG,"GPS report: " + locationResult.getLastLocation().getLatitude() + ", " + locationResult.getLastLocation().getLongitude() + " - Distance: "+distanceCovered + " - Tripid: "+tripid);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + " --- " + ex.getStackTrace());
        }
    }

    /**
     * Sets isMoving when any axis magnitude changed by more than axissensitivity since the last
     * evaluated reading, evaluating at most one reading per wall-clock second.
     */
    private SensorEventListener onSensorChanged = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // Whole seconds are compared, so a reading at 10.9 s and the next at 11.0 s are
                // both evaluated, only 0.1 s apart.
                if ((System.currentTimeMillis() / 1000L) - lastsensor < 1) return;
                float xValue = Math.abs(event.values[0]);
                float yValue = Math.abs(event.values[1]);
                float zValue = Math.abs(event.values[2]);

                float diffX = Math.abs(xValue - lastXaxis);
                float diffY = Math.abs(yValue - lastYaxis);
                float diffZ = Math.abs(zValue - lastZaxis);

                // Absolute values are compared, so a swing from +0.05 to -0.05 on one axis gives a
                // difference of 0 and counts as still.
                if (diffX > axissensitivity || diffY > axissensitivity || diffZ > axissensitivity) {
                    isMoving = true;

                } else {
                    isMoving = false;
                }
                lastXaxis = xValue;
                lastYaxis = yValue;
                lastZaxis = zValue;
                lastsensor = System.currentTimeMillis() / 1000L;
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() + " --- " + ex.getStackTrace());
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    static void resendReport(ServerReport report) {

    }

    /**
     * Routes a log line to the app as a "log" message rather than to logcat.
     */
    public void syslog(String text) {
        sendServiceMsg("log",text);
    }

    @Override
    public void onDestroy() {
        try {
            // Send final location report to server
            sendLocationReport(mLastLocation, true);

            getInfoThread.interrupt();
            getInfoThread = null;
            isRunning = false;
            // An exception in any step here skips the remaining steps and falls through to
            // stopSelf in the catch.
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            Log.i(TAG, "Destroying Service");
            unregisterReceiver(broadcastReceiver);
            stopSelf();
        } catch (Exception ex) {
            Log.d(TAG, "Exception onDestroy(): " + ex.getMessage());
            stopSelf();
        }
    }

    // Send broadcast messages
    public void sendServiceMsg(String type, String value) {
        // setPackage limits delivery of this MAIN_MSG broadcast to receivers inside this app's
        // package.
        try {
            Intent in = new Intent();
            in.setAction("com.example.bnet.MAIN_MSG");
            in.setPackage(getPackageName());
            in.putExtra("type", type);
            in.putExtra("value", value);
            sendBroadcast(in);

        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage() + " --- " + ex.getStackTrace());
        }
    }

}

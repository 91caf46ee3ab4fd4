/*
 * Listens for phone-state broadcasts and, while a call is ringing, passes the caller's number on
 * to the app as an "IncomingCall" message on the MAIN_MSG action, limited to this app's package.
 * Any exception, such as an intent without extras, is printed and the broadcast is dropped.
 */
package dk.pelnetra.bikernet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PhoneState extends BroadcastReceiver {

    private static final String TAG = "PhoneState";
    BroadcastReceiver broadcastReceiver;
    LocalBroadcastManager broadcaster;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null extras bundle throws here and lands in the catch; a missing state makes the
            // equals check below false, so nothing is sent.
            String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // The number is forwarded only while the phone rings and the extra is present. If the
            // extra is present but null, the value becomes the text "null".
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                    && intent.getExtras().containsKey(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
                String incomingNumber = intent.getExtras().getString(
                        TelephonyManager.EXTRA_INCOMING_NUMBER);
                Log.i("CALL", "Call from number: " + incomingNumber);

                // Broadcast phonenumber
                Intent in = new Intent();
                in.setAction("com.example.bnet.MAIN_MSG");
                in.setPackage(context.getPackageName());
                in.putExtra("type", "IncomingCall");
                in.putExtra("value", ""+incomingNumber);
                context.sendBroadcast(in);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

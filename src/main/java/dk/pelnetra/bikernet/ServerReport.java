/*
 * Holds one report as form fields and posts them with Volley to the configured server URL plus a
 * path. sendReport adds a POST whose parameters are postData to a shared queue. A reply of exactly
 * "0" removes the matching entry from the caller's list.
 */
package dk.pelnetra.bikernet;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerReport {
    static String TAG = "ServerReport";
    static RequestQueue MyRequestQueue;
    /**
     * Sent as the POST form parameters; adding a field with an existing key replaces its value.
     */
    Map<String, String> postData = new HashMap<String,String>();

    public void addField(String field,String value) {
        postData.put(field,value);
    }

    /**
     * svrQueue must hold only ServerReport objects that each carry a "msgid", or the cast or the
     * equals call throws. All reports share one Volley queue, created on the first call.
     */
    public void sendReport(Context context,List svrQueue, String url) {

        try {
            if (MyRequestQueue == null) MyRequestQueue = Volley.newRequestQueue(context);
            // The path is appended to serverurl with no separator added, e.g. serverurl +
            // "prod/report.php".
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, MainActivity.unitconfig.serverurl+url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i(TAG, "Response: " + response);
                    // Any other reply, or a network error, leaves the entry in svrQueue, so
                    // MainService posts it again on its next online report; Volley delivers this
                    // callback on the main thread, the same thread that appends to the list.
                    if (response.equals("0")) {
                        // Remove
                        for (int i=0;i<svrQueue.size();i++) {
                            ServerReport tmp = (ServerReport)svrQueue.get(i);
                            if (tmp.postData.get("msgid").equals(postData.get("msgid"))) {
                                svrQueue.remove(i);
                                break;
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // error
                    Log.e(TAG, "NETWORK ERROR: " + error.getMessage());
                }
            }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    return postData;
                }
            };
            MyRequestQueue.add(MyStringRequest);

        } catch (Exception ex) {
            Log.e(TAG, "--- Errror: " + ex.getMessage());
        }

    }
}

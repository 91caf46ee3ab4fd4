// Stand-in for androidx's LocalBroadcastManager (androidx is not on Maven Central): the app only
// gets the instance; it sends its broadcasts through the Context.
package androidx.localbroadcastmanager.content;

import android.content.Context;

/**
 * Lacks LocalBroadcastManager's register and send methods.
 */
public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private LocalBroadcastManager() {
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) instance = new LocalBroadcastManager();
        return instance;
    }
}

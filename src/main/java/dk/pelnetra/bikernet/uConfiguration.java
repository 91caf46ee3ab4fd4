/*
 * Loads the app settings from SharedPreferences into string fields, storing the default for any
 * missing key so it persists, and can render them as one semicolon-separated CONFIG line.
 * getConfig must be called first, because it stores the preferences object that getConfigValue and
 * setConfigValue read and write, and then loadConfig fills the fields. Numbers and yes/no flags
 * are all kept as strings.
 */
package dk.pelnetra.bikernet;

import android.content.SharedPreferences;
import android.util.Log;

public class uConfiguration {
    String              userid;
    String              wasServiceRunning;
    String              debugmode;
    String              reportInterval;
    String              accountEmail;
    String              answercalls;
    String              answercallsstr;
    String              speeddial1;
    String              speeddial2;
    String              speeddial3;
    String              homeaddress;
    String              useSensors;
    String              serverurl;
    String              TAG = "Configuration";

    SharedPreferences   sharedPref;

    /**
     * Exceptions from storing or loading are dropped silently here; loadConfig logs its own.
     */
    public void getConfig(SharedPreferences refsharedPref) {
        try
        {
            sharedPref = refsharedPref;
            loadConfig();
        } catch (Exception ex) {

        }
    }

    void loadConfig() {
        try
        {
            userid            = getConfigValue("userid","NEWUSER");
            wasServiceRunning = getConfigValue("wasServiceRunning","no");
            debugmode         = getConfigValue("debugmode","no");
            accountEmail      = getConfigValue("accountEmail","");
            reportInterval    = getConfigValue("reportInterval","30");
            speeddial1        = getConfigValue("speeddial1","0");
            speeddial2        = getConfigValue("speeddial2","0");
            speeddial3        = getConfigValue("speeddial3","0");
            // Semicolons are removed from the two free-text values so they cannot create extra
            // fields in the ';'-separated string built by getConfigAsString.
            homeaddress       = getConfigValue("homeaddress","0").replace(";","");
            answercalls       = getConfigValue("answercalls","0");
            answercallsstr    = getConfigValue("answercallsstr","").replace(";","");
            useSensors        = getConfigValue("useSensors","no");
            serverurl         = getConfigValue("serverurl","https://tracker-server.example/bikernet/");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + " --- "+ ex.getStackTrace());
        }
    }

    /**
     * For example, it starts "CONFIG;userid=NEWUSER;wasServiceRunning=no;debugmode=no;...";
     * useSensors and serverurl are not included.
     */
    String getConfigAsString() {
        return "CONFIG;userid="+userid + ";wasServiceRunning=" + wasServiceRunning + ";debugmode=" + debugmode + ";reportInterval=" + reportInterval + ";accountEmail=" + accountEmail + ";speeddial1=" + speeddial1 + ";speeddial2=" + speeddial2 + ";speeddial3=" + speeddial3 + ";homeaddress=" + homeaddress + ";answercalls=" + answercalls + ";answercallsstr=" + answercallsstr;
    }

    /**
     * apply() only queues the write, so true means the edit was queued; false comes only from an
     * exception, such as sharedPref not being set yet.
     */
    boolean setConfigValue(String key, String value) {
        boolean rv = false;
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();

            rv = true;
        } catch (Exception ex) {
        }
        return rv;
    }

    /**
     * A null default on the lookup tells an absent key apart from a stored value. On the first
     * run, for example, userid is missing, so "NEWUSER" is saved and returned. Any exception is
     * logged and null is returned.
     */
    String getConfigValue(String key, String defValue) {
        try {
            String returnValue = sharedPref.getString(key, null);
            if (returnValue == null) {
                // Store the default so it is present next time
                setConfigValue(key, defValue);
                return defValue;
            }
            // This reads the key a second time and gives the same stored value as returnValue.
            return sharedPref.getString(key, null);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + " --- "+ ex.getStackTrace());
            return null;
        }
    }

}

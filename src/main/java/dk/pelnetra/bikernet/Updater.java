/*
 * Checks a remote version file against the version built into this class and, if the remote one is
 * newer or the file says FORCE, downloads an APK and asks the system to install it. doInBackground
 * first saves the version file as rver.txt in downloadPath and reads its first line. It then
 * compares major, minor and build numbers in turn, fetches downloadURL_apk plus that line plus
 * ".apk" into update.apk, and starts the installer once the download is complete. sendServiceMsg
 * reports the local version and the start of the update as broadcasts. The constructor must supply
 * the context, both URLs and the directory, since all are used in the background.
 */
package dk.pelnetra.bikernet;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Updater extends AsyncTask<String, String, String> {
    private String  TAG = "Updater";
    /**
     * These three public fields are the local version that the remote line is compared against, so
     * their values at the moment doInBackground runs are what count.
     */
    public int      versionMajor = 1;
    public int      versionMinor = 2;
    public int      versionBuild = 0;
    public long     dm_ver = 0;

    private File   downloadPath;
    private String downloadURL_ver;
    private String downloadURL_apk;
    private Context mContext;
    /**
     * url_apk is a prefix: the remote version string and ".apk" are appended to it to form the APK
     * address.
     */
    public Updater(Context c, String url_ver, String url_apk, File path) {
        downloadPath = path;
        downloadURL_ver = url_ver;
        downloadURL_apk = url_apk;
        mContext = c;
    }


    /**
     * The params are ignored, and the result is always "DONE", even after a failure, because every
     * exception is caught and only logged.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            String RverFile = downloadPath + "/rver.txt";

            File   tmpFile = new File(RverFile);
            // The three checks below only log; the run continues either way, and an existing
            // rver.txt is overwritten by the FileOutputStream.
            tmpFile.createNewFile();
            if (!tmpFile.exists()) {
                Log.i(TAG,"Error: Unable to create file");
            }
            if (!tmpFile.canWrite()) {
                Log.i(TAG,"Error: Unable to write to update file");
            }
            if (!tmpFile.canRead()) {
                Log.i(TAG,"Error: Unable to read from update file");
            }
            // This connection is used only to read the content length; the body is fetched through
            // url.openStream(), which opens a second request.
            URL    url = new URL(downloadURL_ver);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(tmpFile);

            byte data[] = new byte[1024];
            long total = 0;
            int lastpercent = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // For example, 512 bytes read of 2048 gives 25, and a log line is written only
                // when this whole percentage changes.
                int percent = (int)((total*100)/fileLength);
                if (lastpercent != percent) { Log.i(TAG,"Download progress.. " + percent); lastpercent = percent; }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            // Read remote version
            FileInputStream is      = new FileInputStream(tmpFile);
            BufferedReader  reader  = new BufferedReader(new InputStreamReader(is));
            String rver = reader.readLine();
            reader.close();
            // The shortest accepted lines are "FORCE" and a dotted form such as "1.2.0", both five
            // characters.
            if (rver.length() >= 5) {
                boolean doUpdate = false;
                if ("FORCE".equals(rver)) {
                    doUpdate = true;
                    Log.i(TAG,"Forcing update!");
                } else {
                    // For example, "1.3.0" against local 1.2.0 gives equal majors and 3 > 2, so it
                    // updates. A lower part counts only when all higher parts are equal, so
                    // "0.9.9" never triggers an update.
                    String[] words      = rver.split("\\.");
                    int      verMajor   = Integer.parseInt(words[0]);
                    int      verMinor   = Integer.parseInt(words[1]);
                    int      verBuild   = Integer.parseInt(words[2]);

                    if (verMajor > versionMajor) doUpdate = true;
                    if (verMinor > versionMinor && verMajor == versionMajor) doUpdate = true;
                    if (verBuild > versionBuild && verMajor == versionMajor && verMinor == versionMinor) doUpdate = true;
                    Log.i(TAG,verBuild + " > " + versionBuild + " && " + verMajor + " == " + versionMajor + " && " + verMinor + " == " + versionMinor);
                    Log.i(TAG," ======== Remote version: " + rver + " - Local version: " + versionMajor + "." + versionMinor + "." + versionBuild);
                    // The local version is broadcast only on this non-FORCE path.
                    sendServiceMsg("updater_ver",versionMajor + "." + versionMinor + "." + versionBuild);
                }

                if (doUpdate) {
                    Log.i(TAG, "Running update ..");
                    sendServiceMsg("updater_progress","0");
                    // For example, the prefix plus "1.3.0.apk"; on the FORCE path the name becomes
                    // the prefix plus "FORCE.apk".
                    URL url2 = new URL(downloadURL_apk + rver + ".apk");
                    URLConnection connection2 = url2.openConnection();
                    connection2.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int fileLength2 = connection2.getContentLength();
                    String DestinationPathNew = downloadPath + "/update.apk";

                    File file = new File(DestinationPathNew);
                    file.createNewFile();

                    // download the file
                    input = new BufferedInputStream(url2.openStream());
                    output = new FileOutputStream(file);

                    data = new byte[1024];
                    total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Unlike the first download, this loop logs a percentage for every chunk
                        // read.
                        Log.i(TAG, "Download progress.. " + (int) (total * 100 / fileLength2));
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                    // Install the file once it is completely downloaded. When the server gives no
                    // length (-1), the whole stream counts as complete.
                    if (fileLength2 < 0 || total == fileLength2) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_INSTALL_PACKAGE);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The FileProvider content URI, together with the read-permission flag,
                        // lets the installer open update.apk from the app's directory.
                        i.setDataAndType(FileProvider.getUriForFile(mContext, "dk.pelnetra.bikernet.fileprovider", file), "application/vnd.android.package-archive");
                        Log.d(TAG, "Installing new APK");
                        mContext.startActivity(i);
                    }
                }
            }

        } catch (Exception e) {
            // Network errors and parse errors end here; for example, a five-character line without
            // two dots makes words[1] throw.
            Log.e(TAG, "" + e.getMessage());
        }
        return "DONE";
    }

    /**
     * Broadcasts the type and value as extras under a fixed action; any failure is logged and not
     * passed back to the caller.
     */
    public void sendServiceMsg(String type,String value) {
        try {
            Intent in = new Intent();
            in.setAction("com.example.bnet.MAIN_MSG");
            in.putExtra("type", type);
            in.putExtra("value", value);
            mContext.sendBroadcast(in);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + " --- "+ ex.getStackTrace());
        }
    }

}

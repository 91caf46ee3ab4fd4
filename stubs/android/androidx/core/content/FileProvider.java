// Stand-in for androidx.core's FileProvider (androidx is not on Maven Central): gives content://
// URIs for files under the roots named in the provider's android.support.FILE_PROVIDER_PATHS
// meta-data (files-path, cache-path) and opens them read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String relative = relativePath(root.getValue(), file);
            if (relative != null) {
                Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey());
                for (String segment : relative.split("/")) uri.appendPath(segment);
                return uri.build();
            }
        }
        throw new IllegalArgumentException("No root in " + META_DATA_PATHS + " holds " + file);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r" throws here, whereas androidx's FileProvider also opens files
        // for writing in modes such as "w" and "rw".
        if (!"r".equals(mode)) throw new SecurityException("Read-only provider, mode " + mode);
        File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
        File file = new File(root, String.join("/", uri.getPathSegments().subList(1, uri.getPathSegments().size())));
        if (root == null || relativePath(root, file) == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static String relativePath(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath() + "/";
            String path = file.getCanonicalPath();
            return path.startsWith(rootPath) ? path.substring(rootPath.length()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        try (XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA_PATHS)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                // Only files-path and cache-path are read here; androidx's FileProvider also
                // accepts tags such as root-path and external-path.
                File base = "files-path".equals(parser.getName()) ? context.getFilesDir()
                        : "cache-path".equals(parser.getName()) ? context.getCacheDir() : null;
                if (base != null) {
                    roots.put(parser.getAttributeValue(null, "name"), new File(base, parser.getAttributeValue(null, "path")));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + META_DATA_PATHS + " of " + authority, e);
        }
        return roots;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets application/octet-stream here, whereas androidx's FileProvider guesses
        // the type from the file extension and uses this value only as the fallback.
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}

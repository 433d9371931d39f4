// Stand-in for natalya.io.FileCache from the maker's utility library (no registry serves it).
// Only the members the app calls: strings kept in files, each with an optional lifetime.
package natalya.io;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import natalya.log.NLog;

/**
 * One file per key in the app's cache folder "file_cache". A file holds the expiry time (epoch
 * ms, 0 for none) followed by the UTF-8 value. Errors are logged and read as a missing entry.
 */
public class FileCache {

    private static final String TAG = FileCache.class.getSimpleName();
    private static final String DIR = "file_cache";

    /**
     * The value stored under key, or null when there is none or its lifetime has passed.
     */
    public static synchronized String getString(Context context, String key) {
        File file = new File(getDir(context), key);
        if (!file.exists()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            long expiresAt = in.readLong();
            if (expiresAt != 0 && System.currentTimeMillis() >= expiresAt) {
                in.close();
                in = null;
                file.delete();
                return null;
            }
            byte[] data = new byte[(int) file.length() - 8];
            in.readFully(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            NLog.w(TAG, "read " + key + " failed: " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Stores value under key with no lifetime limit.
     */
    public static void set(Context context, String key, String value) {
        write(context, key, value, 0);
    }

    /**
     * Stores value under key for ttlSeconds seconds.
     */
    public static void set(Context context, String key, String value, long ttlSeconds) {
        write(context, key, value, System.currentTimeMillis() + ttlSeconds * 1000);
    }

    /**
     * Removes every entry.
     */
    public static synchronized void clear(Context context) {
        File[] files = getDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static synchronized void write(Context context, String key, String value,
            long expiresAt) {
        File file = new File(getDir(context), key);
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeLong(expiresAt);
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            NLog.w(TAG, "write " + key + " failed: " + e);
            closeQuietly(out);
            out = null;
            file.delete();
        } finally {
            closeQuietly(out);
        }
    }

    private static File getDir(Context context) {
        File dir = new File(context.getCacheDir(), DIR);
        dir.mkdirs();
        return dir;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}

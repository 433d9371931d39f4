/*
 * Keeps named text entries as UTF-8 files in a subfolder of the app's cache directory and reads
 * them back whole. Every public method is static and synchronized on the class, so a read, write,
 * delete or clear never overlaps another. getDir creates the folder on each call, so no setup call
 * has to come first. An I/O error is logged and ends as null from getString or as a removed file
 * after a failed set, never as an exception to the caller.
 */
package com.talderex.highlife.ui.topic;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import natalya.log.NLog;

/**
 * Pages of comments of the open topic, one file per name in a cache folder of their own, so that
 * clear() (run at every topic open) leaves every other cache alone. Errors are logged and read as
 * a missing entry. Called off the main thread.
 */
public class CommentsFileCache {

    private static final String TAG = CommentsFileCache.class.getSimpleName();
    private static final String DIR = "topic_comments";

    /**
     * The stored text, or null when there is none.
     */
    public static synchronized String getString(Context context, String name) {
        File file = new File(getDir(context), name);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the length at the time of reading, and the loop keeps
            // reading because one read may return fewer bytes than asked for.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    // A negative count means the stream ended before the buffer filled, for
                    // example if the file got shorter after its length was taken.
                    break;
                }
                read += n;
            }
            // Decoding only the first read bytes means a short read never turns the unfilled zeros
            // at the end into text.
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            NLog.w(TAG, "read " + name + " failed: " + e);
            return null;
        } finally {
            close(in);
        }
    }

    public static synchronized void set(Context context, String name, String json) {
        File file = new File(getDir(context), name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(json.getBytes("UTF-8"));
        } catch (IOException e) {
            NLog.w(TAG, "write " + name + " failed: " + e);
            // The stream is closed before the delete and then set to null so the finally block has
            // nothing left to close; removing the partly written file keeps getString from
            // returning a cut-off page.
            close(out);
            out = null;
            file.delete();
        } finally {
            close(out);
        }
    }

    public static synchronized void delete(Context context, String name) {
        new File(getDir(context), name).delete();
    }

    /**
     * Removes every stored page.
     */
    public static synchronized void clear(Context context) {
        // listFiles gives null when the folder can't be listed, which the check turns into nothing
        // to delete.
        File[] files = getDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File getDir(Context context) {
        File dir = new File(context.getCacheDir(), DIR);
        // The result of mkdirs is not checked; if the folder is missing, the later file calls fail
        // and are handled as their own errors.
        dir.mkdirs();
        return dir;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}

/*
 * Logs under one tag to logcat, and d2f appends time-stamped lines to a file in the app's files
 * folder. A failed file write is itself logged through e instead of being thrown.
 */
package com.talderex.artery.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils {

    private static final String TAG = "artery";

    /**
     * The debug log file, in the app's files folder.
     */
    private static final String LOG_FILE = "artery.log";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Appends a time-stamped line to the debug log file.
     */
    public static synchronized void d2f(Context context, String msg) {
        // Locale.US keeps the digits ASCII whatever the device locale. A new formatter per call
        // avoids sharing one across threads.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // true opens the file in append mode. try-with-resources closes the writer even when write
        // throws.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            e(e, "write log file error");
        }
    }

    public static void e(Throwable e, String msg) {
        Log.e(TAG, msg, e);
    }
}

/*
 * Shows short toasts from any thread by checking whether the caller is on the main looper and
 * otherwise posting the toast to it. Both public overloads drop the request when the context is
 * null and pass the text to show, which switches to the application context before it shows or
 * posts.
 */
package com.talderex.highlife.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts that may be requested from any thread: off the main thread they are posted to it.
 * A null context (e.g. getActivity() after detach) shows nothing.
 */
public class Toaster {

    public static void showShort(Context context, int resId) {
        if (context != null) {
            // The string resource is resolved on the calling thread, before any posting.
            show(context, context.getString(resId));
        }
    }

    public static void showShort(Context context, String text) {
        if (context != null) {
            show(context, text);
        }
    }

    private static void show(Context context, final String text) {
        // The application context outlives an activity that finishes before a posted toast runs.
        final Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

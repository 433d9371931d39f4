// Stand-in for natalya.log.NLog, the logging helper of the maker's utility library (no registry
// serves it). Only the members the app calls, logging through android.util.Log.
package natalya.log;

import android.util.Log;

/**
 * Static log calls with an Android tag. disable() turns all of them off for the rest of the
 * process.
 */
public class NLog {

    private static volatile boolean sEnabled = true;

    /**
     * Global off switch; nothing is logged after it.
     */
    public static void disable() {
        sEnabled = false;
    }

    public static void d(String tag, String msg) {
        if (sEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sEnabled) {
            Log.e(tag, msg);
        }
    }
}

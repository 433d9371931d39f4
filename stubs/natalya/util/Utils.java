// Stand-in for natalya.util.Utils from the maker's utility library (no registry serves it).
// Only generateUUID, the one member the app calls.
package natalya.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Utils {

    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same for
     * the life of the install.
     */
    public static synchronized String generateUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_uuid",
                Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}

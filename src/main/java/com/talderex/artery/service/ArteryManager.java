/*
 * Provides static entry points that register or unregister a package with the push service by
 * sending intents. start builds a registration service intent and wraps it as a PendingIntent. It
 * broadcasts an unregister request carrying that PendingIntent, then starts the registration
 * service directly. stop only broadcasts an unregister request.
 */
package com.talderex.artery.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talderex.artery.model.AppInfo;
import com.talderex.artery.utils.LogUtils;
import com.talderex.artery.utils.PreferenceUtils;

import java.util.List;

public class ArteryManager {

    public static boolean start(Context context, Intent intent) {
        LogUtils.d("start service");
        Intent registIntent = new Intent();
        registIntent.setAction("com.talderex.artery.action.REGISTER_APP");
        registIntent.putExtra("extra_package_name",
                intent.getStringExtra("extra_package_name"));
        registIntent.putExtra("extra_apikey", intent.getStringExtra("extra_apikey"));
        registIntent.putExtra("extra_version_code",
                intent.getIntExtra("extra_version_code", 0));
        registIntent.putExtra("targetVersion", 6);

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls share one PendingIntent
        // whose extras are replaced by the latest values.
        PendingIntent willIntent = PendingIntent.getService(context, 0, registIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent unregisterIntent = new Intent();
        unregisterIntent.setAction("com.talderex.artery.action.UNREGISTER_APP");
        unregisterIntent.putExtra("extra_package_name", intent.getStringExtra("extra_package_name"));
        unregisterIntent.putExtra("targetVersion", 6);
        unregisterIntent.putExtra("will_intent", willIntent);
        // The unregister broadcast goes out before startService, and only to receivers holding the
        // RECEIVE_MESSAGE permission.
        context.sendBroadcast(unregisterIntent, "com.talderex.artery.RECEIVE_MESSAGE");
        context.startService(registIntent);
        return true;
    }

    public static boolean stop(Context context, Intent intent) {
        LogUtils.d("stop service");
        String packageName = intent.getStringExtra("extra_package_name");
        Intent unregisterIntent = new Intent();
        unregisterIntent.setAction("com.talderex.artery.action.UNREGISTER_APP");
        unregisterIntent.putExtra("extra_package_name", packageName);
        // Unlike start, this broadcast names no permission, so any receiver registered for the
        // action can get it.
        context.sendBroadcast(unregisterIntent);
        return true;
    }

    public static List<AppInfo> getRegisterApps(Context context) {
        // Reads the registered apps straight from preferences on every call; nothing is cached
        // here.
        return PreferenceUtils.getAppInfos(context);
    }

    public static boolean isServiceStarted() {
        return true;
    }

    public static void setDebugAble(boolean isDebugAble) {}
}

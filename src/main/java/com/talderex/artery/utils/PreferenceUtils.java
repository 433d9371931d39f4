/*
 * Reads and writes the push service's settings through one private preferences file. The app list
 * is stored as a single Gson-encoded JSON string, so each change reads the whole list, edits it in
 * memory and writes it back. The two list writers are synchronized on the class so concurrent
 * registrations cannot overwrite each other's edits.
 */
package com.talderex.artery.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talderex.artery.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The push service's own values, in the preference file "artery": the registered apps and the
 * time of the last message-state report. All writes use commit.
 */
public class PreferenceUtils {

    /**
     * The registered apps, in the order they first registered; empty when there are none.
     */
    public static List<AppInfo> getAppInfos(Context context) {
        String json = getPrefs(context).getString("app_infos", null);
        if (json == null) {
            return new ArrayList<AppInfo>();
        }
        // The TypeToken keeps the element type, which erasure would otherwise lose, so the items
        // come back as AppInfo objects.
        return new Gson().fromJson(json, new TypeToken<List<AppInfo>>() {}.getType());
    }

    /**
     * Keeps an app's registration (REGISTER_APP), replacing the one its package had before.
     */
    public static synchronized boolean saveAppInfo(Context context, AppInfo appInfo) {
        List<AppInfo> appInfos = getAppInfos(context);
        // For a stored [a, b], registering b again replaces index 1, keeping b's place; a new
        // package c is appended as [a, b, c].
        int index = indexOf(appInfos, appInfo.packageName);
        if (index < 0) {
            appInfos.add(appInfo);
        } else {
            appInfos.set(index, appInfo);
        }
        return saveAppInfos(context, appInfos);
    }

    /**
     * Drops a package's registration (UNREGISTER_APP).
     */
    public static synchronized boolean removeAppInfo(Context context, String packageName) {
        List<AppInfo> appInfos = getAppInfos(context);
        int index = indexOf(appInfos, packageName);
        if (index >= 0) {
            appInfos.remove(index);
        }
        // The list is rewritten even when the package was not registered, leaving its contents the
        // same.
        return saveAppInfos(context, appInfos);
    }

    /**
     * Epoch milliseconds; 0 until the first report period starts (MsgStateReporter).
     */
    public static long getLastReportTime(Context context) {
        return getPrefs(context).getLong("last_report_time", 0);
    }

    public static boolean saveLastReportTime(Context context, long time) {
        // Any non-zero time here stops MsgStateReporter's constructor from starting a new period.
        return getPrefs(context).edit().putLong("last_report_time", time).commit();
    }

    private static int indexOf(List<AppInfo> appInfos, String packageName) {
        for (int i = 0; i < appInfos.size(); i++) {
            // A linear scan where the first match wins; saveAppInfo keeps at most one entry per
            // package.
            if (appInfos.get(i).packageName.equals(packageName)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean saveAppInfos(Context context, List<AppInfo> appInfos) {
        // The whole list is serialized and committed as one string, replacing the previous one.
        return getPrefs(context).edit().putString("app_infos", new Gson().toJson(appInfos))
                .commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("artery", Context.MODE_PRIVATE);
    }
}

/*
 * Keeps small per-install values in two private SharedPreferences files: "users" for the signed-in
 * user's data and counters, and "other" for MQTT identifiers and the group member count. Each save
 * writes one key with commit(), which blocks until the write finishes and returns whether it
 * succeeded. Each get supplies a default when the key is absent. clearUserInfo wipes the whole
 * "users" file, so values kept in "other" outlive it.
 */
package com.talderex.highlife.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderex.highlife.model.ArteryStatus;

import natalya.log.NLog;

public class PreferenceUtils {

    private static String TAG = PreferenceUtils.class.getSimpleName();

    public static boolean saveGroupMemberRole(Context context,
            String groupMemberRole) {
        // Stored in "users", so clearUserInfo removes it and getGroupMemberRole then returns "".
        return getUser(context).edit()
                .putString("group_member_role", groupMemberRole).commit();
    }

    public static String getGroupMemberRole(Context context) {
        return getUser(context).getString("group_member_role", "");
    }

    public static int getUnreadMailNumber(Context context) {
        // Defaults to 0 when no count has been saved, and again after clearUserInfo.
        return getUser(context).getInt("unread_mail_number", 0);
    }

    public static boolean saveUnreadMailNumber(Context context, int number) {
        return getUser(context).edit()
                .putInt("unread_mail_number", number).commit();
    }

    public static int getUnreadNotificationNumber(Context context) {
        return getUser(context).getInt("unread_notification_number", 0);
    }

    public static boolean saveUnreadNotificationNumber(Context context, int number) {
        return getUser(context).edit().putInt("unread_notification_number", number)
                .commit();
    }

    public static boolean saveFirstLoginFlag(Context context, boolean flag) {
        return getUser(context).edit().putBoolean("is_first_login", flag)
                .commit();
    }
    
    public static boolean getFirstLoginFlag(Context context) {
        // Defaults to false, so an install that never saved the flag reads as not a first login.
        return getUser(context).getBoolean("is_first_login", false);
    }
    
    public static String getCurrentUserString(Context context) {
        // Returns the raw string saved by saveUserInfo, or "" when there is none; parsing is left
        // to the caller.
        return getUser(context).getString("user", "");
    }

    public static boolean saveUserInfo(Context context, String userInfo) {
        NLog.d(TAG, "save user info " + userInfo);
        return getUser(context).edit().putString("user", userInfo)
                .commit();
    }

    public static boolean clearUserInfo(Context context) {
        // clear() empties the whole "users" file, not just the "user" key. The role, unread
        // counts, first-login flag, topic counts, artery status and feed status all fall back to
        // their defaults, while the MQTT values and group member count in "other" stay.
        return getUser(context).edit().clear().commit();
    }

    public static String getMqttClientID(Context context) {
        // Kept in "other", so the client ID survives clearUserInfo.
        return getOthers(context).getString("client_id", "");
    }

    public static boolean saveMqttClientID(Context context, String clientID) {
        return getOthers(context).edit()
                .putString("client_id", clientID).commit();
    }

    public static int getMqttTopicID(Context context) {
        return getOthers(context).getInt("mqtt_topic_id", 0);
    }
    
    public static boolean saveMqttTopicID(Context context, int topicID) {
        return getOthers(context).edit()
                .putInt("mqtt_topic_id", topicID).commit();
    }
    
    private static SharedPreferences getUser(Context context) {
        // Both helpers pass a fixed name, so every read and write in this class for a given group
        // goes to the same store.
        return context.getSharedPreferences("users",
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences getOthers(Context context) {
        return context.getSharedPreferences("other",
                Context.MODE_PRIVATE);
    }

    public static boolean saveGroupMemberCount(Context context,
            String memberCount) {
        // Counts are stored as strings with a default of "", so callers parse them and must handle
        // the empty case.
        return getOthers(context).edit().putString("group_member_count",memberCount).commit();
    }

    public static String getGroupMemberCount(Context context) {
        return getOthers(context).getString("group_member_count","");
    }
    
    public static boolean saveCreatedTopicCount(Context context, String count) {
        return getUser(context).edit().putString("my_created_topic_count", count).commit();
    }
    
    public static String getCreatedTopicCount(Context context) {
        return getUser(context).getString("my_created_topic_count", "");
    }
    
    public static boolean saveRepliedTopicCount(Context context, String count) {
        // The key text must stay exactly as it is, or values saved under it can no longer be read.
        return getUser(context).edit().putString("my_replyed_topic_count", count).commit();
    }
    
    public static String getRepliedTopicCount(Context context) {
        return getUser(context).getString("my_replyed_topic_count", "");
    }
    
    public static String getArteryStatus(Context context) {
        // Unlike the other getters, this one defaults to null. It returns the JSON text written by
        // saveArteryStatus, not an ArteryStatus.
        return getUser(context).getString("my_artery_status", null);
    }
    
    public static boolean saveArteryStatus(Context context, ArteryStatus arteryStatus) {
        // arteryStatus must be non-null, because jsonString() is called on it.
        return getUser(context).edit().putString("my_artery_status", arteryStatus.jsonString()).commit();
    }
    
    public static boolean isFeedActivityStart(Context context) {
        // Lives in "users", so clearUserInfo resets it to false.
        return getUser(context).getBoolean("feed_activity_status", false);
    }
    
    public static boolean saveFeedActivityStatus(Context context, boolean flag) {
        return getUser(context).edit().putBoolean("feed_activity_status", flag).commit();
    }
}

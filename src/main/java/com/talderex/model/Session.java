/*
 * Persists the API access token and user id as one JSON string in private preferences and reads it
 * back. save and clear write through commit, so the change is on disk when they return. get
 * rebuilds the object with the shared Gson, which fills only the two @Expose fields.
 */
package com.talderex.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in API session. It is stored as its JSON in the "session" preferences file, which
 * the sign-out of the "users" file leaves alone; ApiUtils.logout clears it through clear().
 */
public class Session extends JData {
    private static final String PREFS = "session";
    private static final String KEY = "session";

    @Expose
    @SerializedName("access_token")
    public String accessToken;
    @Expose
    @SerializedName("user_id")
    public long userId;

    public Session() {
    }

    /**
     * The stored session, or null when none is stored or it does not parse.
     */
    public static Session get(Context context) {
        // A missing key and an empty stored string both lead to null just below.
        String json = prefs(context).getString(KEY, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Fields missing from the JSON keep their defaults: a missing user_id gives 0 and a
            // missing access_token gives null.
            return getGson().fromJson(json, Session.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sessions have only ever been stored in the current form, so there is nothing to migrate.
     */
    public static void upgradeFromOld(Context context) {
    }

    public void save(Context context) {
        // The value is the Gson form of the two @Expose fields, which is what get reads back.
        prefs(context).edit().putString(KEY, jsonString()).commit();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY).commit();
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app. Each call returns the same cached
        // SharedPreferences for the name, so save, get and clear all see one store.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String toString() {
        return "Session{" +
                "accessToken=" + accessToken +
                ", userId=" + userId +
                "}";
    }
}

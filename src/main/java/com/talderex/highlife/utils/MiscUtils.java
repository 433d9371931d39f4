/*
 * Gathers static helpers used across screens: access to the application's current user and
 * database, closing streams and web views, naming and parsing cached comment pages, and checking a
 * picked image's size before it is used as an avatar or photo. None of them keeps state of its
 * own.
 */
package com.talderex.highlife.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.database.DatabaseProvider;
import com.talderex.highlife.model.UserProfile;
import com.talderex.model.group.Comments;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the screens. The current user and the database belong to the
 * application; these only reach them.
 */
public class MiscUtils {
    /**
     * The shorter side, in pixels, below which a picked image is refused as an avatar or photo.
     */
    private static final int MIN_AVATAR_SIZE = 100;

    /**
     * The signed-in user's stored profile, or null when signed out.
     */
    public static UserProfile getCurrentUser() {
        return HighLifeApplication.getApp().getCurrentUser();
    }

    /**
     * Re-reads the stored profile; call it after saving a new one.
     */
    public static void updateCurrentUser() {
        HighLifeApplication.getApp().updateCurrentUser();
    }

    public static DatabaseProvider getDatabaseProvider() {
        return HighLifeApplication.getApp().getDatabaseProvider();
    }

    public static float getDensity(Context context) {
        // Multiply a dp size by this to get pixels: 48 dp at density 2.0 is 96 px.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Closes c, ignoring null and any error.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // The failure is only printed; the caller never sees it.
            e.printStackTrace();
        }
    }

    /**
     * Detaches the web view from parent and destroys it. Either may be null.
     */
    public static void destroyWebView(ViewGroup parent, WebView v) {
        if (v == null) {
            return;
        }
        if (parent != null) {
            // The view is taken out of its parent first so it is no longer attached when destroy()
            // runs.
            parent.removeView(v);
        }
        v.destroy();
    }

    /**
     * The cache name of a page of comments. It holds only the page, so the cache is for one topic
     * at a time and is cleared when another opens.
     */
    public static String getTopicCommentCacheFileName(int pageIndex) {
        // Page 3 gets the name "topic_comments_3"; the topic id is not part of it.
        return "topic_comments_" + pageIndex;
    }

    /**
     * Null for null or empty text. Malformed JSON throws Gson's (unchecked) JsonParseException.
     */
    public static Comments parseComments(Gson gson, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, Comments.class);
    }

    /**
     * True when uri is an image whose shorter side is at least MIN_AVATAR_SIZE pixels. Only the
     * bounds are decoded. A null Uri, or one that can't be read, gives false.
     */
    public static boolean isValidAvatar(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A content provider may return null instead of throwing, which counts as unreadable.
            if (in == null) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds no pixels are allocated; the decode only fills outWidth and
            // outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            // A stream that isn't an image leaves both sizes at -1, so the check fails; a 120 by
            // 90 image gives min 90, below 100, so false.
            return Math.min(options.outWidth, options.outHeight) >= MIN_AVATAR_SIZE;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeSilently(in);
        }
    }
}

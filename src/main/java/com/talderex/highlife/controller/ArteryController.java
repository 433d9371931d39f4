/*
 * Connects this app to the push service and keeps the user's four push switches. Registration and
 * unregistration send intents through ArteryManager carrying the package name, API key and version
 * code. The switches are stored as JSON in the user preferences through ApiUtils' Gson.
 * getArteryStatus falls back to all switches on, and updateArteryStatus saves the switches locally
 * before sending them to the server in the background.
 */
package com.talderex.highlife.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.talderex.artery.service.ArteryManager;
import com.talderex.highlife.R;
import com.talderex.highlife.model.ArteryStatus;
import com.talderex.highlife.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.PreferenceUtils;
import com.google.gson.JsonParseException;

import natalya.log.NLog;

/**
 * The app's side of the push service: registering and unregistering this app with it, and the
 * user's four notification switches (ArteryStatus), kept in the user preferences.
 */
public class ArteryController {

    private static final String TAG = ArteryController.class.getSimpleName();

    private final Context mContext;

    public ArteryController(Context context) {
        mContext = context;
    }

    /**
     * The stored switches, or all switches on when none are stored (first run, after logout) or
     * the stored text is unreadable. Never null.
     */
    public ArteryStatus getArteryStatus() {
        ArteryStatus status = null;
        String json = PreferenceUtils.getArteryStatus(mContext);
        if (!TextUtils.isEmpty(json)) {
            try {
                // fromJson returns null for text such as "null", which the default branch below
                // also covers.
                status = ApiUtils.getGson().fromJson(json, ArteryStatus.class);
            } catch (JsonParseException e) {
                NLog.w(TAG, "bad artery status " + json + ": " + e);
            }
        }
        if (status == null) {
            status = new ArteryStatus();
            status.notificationDoumail = true;
            status.notificationTopicComment = true;
            status.notificationTopicQuoteComment = true;
            status.notificationTopicLike = true;
        }
        return status;
    }

    /**
     * Stores new switches and sends them to the server in the background, which then pushes only
     * the kinds that are on. Failures are logged only, as registerArtery's are.
     */
    public void updateArteryStatus(final ArteryStatus status) {
        // Saved before the server call, so getArteryStatus reflects the change at once even if the
        // upload later fails.
        PreferenceUtils.saveArteryStatus(mContext, status);
        new SafeAsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                ApiUtils.updateArteryStatus(status);
                return null;
            }

            @Override
            protected void onException(Exception e) {
                NLog.w(TAG, "update artery status failed: " + e);
            }
        }.execute();
    }

    /**
     * Registers this app with the push service, which then delivers its messages to
     * MessageReceiver. Failures are logged only: without pushes the app still works.
     */
    public void registerArtery() {
        int versionCode = 0;
        try {
            // versionCode stays 0 if the package lookup fails, and registration still goes ahead.
            versionCode = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            NLog.w(TAG, "no package info: " + e);
        }
        Intent intent = new Intent();
        // These extras feed the push service's AppInfo fields: package name, API key and version
        // code.
        intent.putExtra("extra_package_name", mContext.getPackageName());
        intent.putExtra("extra_apikey", mContext.getString(R.string.push_apikey));
        intent.putExtra("extra_version_code", versionCode);
        try {
            // ArteryManager.start starts the service with an implicit intent, which newer
            // platforms reject.
            ArteryManager.start(mContext, intent);
        } catch (RuntimeException e) {
            NLog.w(TAG, "register failed: " + e);
        }
    }

    /**
     * Stops pushes to this app; the first step of logout, called from any thread.
     */
    public void unregisterArtery() {
        Intent intent = new Intent();
        intent.putExtra("extra_package_name", mContext.getPackageName());
        // Only the package name is needed to drop this app's registration.
        ArteryManager.stop(mContext, intent);
    }
}

/*
 * Handles sign-in checks and the locally stored signed-in user. Login calls go through ApiUtils;
 * updateUserProfile then merges the fetched user into the profile, saves it as JSON in preferences
 * and calls MiscUtils.updateCurrentUser, and isLogin and hasUpdateProfile read
 * MiscUtils.getCurrentUser. logout clears that state, and getUserStatus derives a coarse status
 * from the same current user.
 */
package com.talderex.highlife.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.model.UserProfile;
import com.talderex.model.Session;
import com.talderex.model.group.User;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import natalya.io.FileCache;
import natalya.log.NLog;

public class LoginUtils {

    /**
     * The domain must end in a top-level label of 2 to 4 letters, so an address whose domain ends
     * in a six-letter label fails; the anchors make find() require a match of the whole string.
     */
    private static final String EMAIL_REGEX = "^[_\\.0-9a-zA-Z+-]+@([0-9a-zA-Z]+[0-9a-zA-Z-]*\\.)+[a-zA-Z]{2,4}$";
    private static final String TAG = LoginUtils.class.getSimpleName();
    public static final String MEMBER_STATUS_UNJOIN_ROLE = "1000";//未加入小组
    public static final String MEMBER_STATUS_BAN_ROLE = "1004";//被踢出小组
    /**
     * Same value as ErrorCode.API_ERROR_USER_NOT_FOUND.
     */
    public static final int USER_NOT_FOUND = 9350;

    public static boolean isValidateEmail(String email) {
        Pattern p = Pattern.compile(EMAIL_REGEX);
        Matcher m = p.matcher(email);
        return m.find();
    }

    /**
     * Checks run in order and only the first failure is toasted. A name without "@" skips the
     * format check, so plain user names pass. Android resource ids are positive, so errorResId > 0
     * means a check failed.
     */
    public static boolean checkNameAndPassword(FragmentActivity context, String name, String pwd) {

        int errorResId = 0;

        if (TextUtils.isEmpty(name)) {
            errorResId = R.string.error_email;
        } else if (name.contains("@") && !isValidateEmail(name)) {
            errorResId = R.string.error_email_format;
        } else if (TextUtils.isEmpty(pwd)) {
            errorResId = R.string.error_password;
        }

        if (errorResId > 0) {
            Toaster.showShort(context, errorResId);
        }

        return errorResId == 0;
    }

    public static Session login(String userName, String password)
            throws ApiError, IOException {
        return ApiUtils.login(userName, password);
    }

    public static Session thirdLogin(Context context, String accessToken) throws ApiError, IOException {
        return ApiUtils.thirdLogin(context, accessToken);
    }

    /**
     * Unregisters, logs out of the API, clears the file cache and saved user info, then calls
     * updateCurrentUser; it always returns true.
     */
    public static boolean logout(Context context) {
        HighLifeApplication.getApp().getArteryController().unregisterArtery();
        ApiUtils.logout();
        FileCache.clear(HighLifeApplication.getApp());
        PreferenceUtils.clearUserInfo(context);
        MiscUtils.updateCurrentUser();
        return true;
    }

    public static boolean isLogin() {
        return MiscUtils.getCurrentUser() != null;
    }

    public static boolean hasUpdateProfile() {
        UserProfile user = MiscUtils.getCurrentUser();
        return user != null
                && !TextUtils.isEmpty(user.birthday)
                && !TextUtils.isEmpty(user.gender);
    }

    /**
     * Every path overwrites the UNKOWN start value, so only NOT_LOGIN, NOT_REGISTER_IN_ANDUSTAR or
     * REGISTER_IN_ANDUSTAR come back from here.
     */
    public static USER_STATUS getUserStatus() {
        USER_STATUS status = USER_STATUS.UNKOWN;
        if (!LoginUtils.isLogin()) {
            status = USER_STATUS.NOT_LOGIN;
        } else {
            if (!LoginUtils.hasUpdateProfile()) {
                status = USER_STATUS.NOT_REGISTER_IN_ANDUSTAR;
            } else {
                NLog.d(TAG,
                        "api session:"
                                + ((ApiUtils.getSession()) == null ? "null"
                                : (ApiUtils.getSession().jsonString())));
                status = USER_STATUS.REGISTER_IN_ANDUSTAR;
            }
        }

        return status;
    }

    /**
     * Returns false without any network call when the session is null or lacks a token or user id.
     * A profile lookup failing with code 9350 counts as no profile and a blank one is built; any
     * other ApiError, and any error from getUser, propagates and nothing is saved.
     */
    public static boolean updateUserProfile(Session session)
            throws ApiError, IOException {
        if (session == null || session.accessToken == null || session.userId == 0) {
            return false;
        }

        User user = ApiUtils.getUser(String.valueOf(session.userId));
        UserProfile profile = null;
        try {
            profile = ApiUtils.getUserProfile(String.valueOf(session.userId));
        } catch (ApiError e) {
            if (e.code != USER_NOT_FOUND)
                throw e;
            profile = null;
        }

        if (profile == null) {
            profile = new UserProfile();
        }

        // User fields overwrite the matching profile fields; when getUser returns null the profile
        // is saved as fetched or blank.
        if (user != null) {
            profile.uid = user.uid;
            profile.id = user.id;
            profile.alt = user.alt;
            profile.avatar = user.avatar;
            profile.largeAvatar = user.largeAvatar;
            profile.created = user.created;
            profile.locName = user.locName;
            profile.name = user.name;
        }

        PreferenceUtils.saveUserInfo(HighLifeApplication.getApp(), profile.jsonString());
        MiscUtils.updateCurrentUser();

        return true;
    }

    public enum USER_STATUS {
        NOT_LOGIN,
        BANNED,
        NOT_JOIN,
        NOT_REGISTER_IN_ANDUSTAR,
        REGISTER_IN_ANDUSTAR,
        UNKOWN;
    }
}

/*
 * Turns any Throwable into a string resource id for a user-facing message and, for a few API
 * codes, also signs the user out. getErrorMessage splits by type: an ApiError goes to
 * handleGeneralApiError, which checks the HTTP status and then the error code, and anything else
 * goes to handleGeneralException, which picks by exception class. handleException shows that
 * message as a short toast and then runs extendHandle, so the toast is issued before any logout
 * and the splash start. All members are static and no state is kept between calls.
 */
package com.talderex.highlife.utils;

import android.support.v4.app.FragmentActivity;

import com.talderex.api.ApiError;
import com.talderex.highlife.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ErrorHandler {

    /**
     * Numeric codes the API returns in ApiError.code. Only those named in the switch below get
     * their own message, so API_ERROR_CANT_KICK_MEMBER, API_ERROR_CANT_QUIT_GROUP,
     * API_ERROR_UNKNOWN_JOIN_GROUP_TYPE and API_ERROR_INVALID_POST_DATA reach the default and show
     * error_unknown.
     */
    public static final class ErrorCode {

        public static final int API_ERROR_MAIL_URI_NOT_FOUND = 1001;
        public static final int API_ERROR_MAIL_MISSING_ARGS = 1002;
        public static final int API_ERROR_AVATAR_TOO_LARGE = 1003;
        public static final int API_ERROR_BAN_WORD = 1004;
        public static final int API_ERROR_MAIL_TARGET_NOT_FOUND = 1006;
        public static final int API_ERROR_NEED_CAPTCHA = 1007;
        public static final int API_ERROR_AVATAR_IMAGE_UNKNOW = 1008;
        public static final int API_ERROR_MAIL_INVALID_REQUEST_URI = 1014;
        public static final int API_ERROR_INVALID_POST_DATA = 1015;
        /**
         * LoginUtils.USER_NOT_FOUND repeats this value 9350, so the two must change together.
         */
        public static final int API_ERROR_USER_NOT_FOUND = 9350;
        public static final int API_ERROR_USER_ALREADY_EXIST = 9353;
        public static final int API_ERROR_AVATAR_TOO_SMALL = 9354;
        public static final int API_ERROR_PHOTO_NOT_FOUND = 9355;
        public static final int API_ERROR_NAME_TOO_LONG  = 9356;
        public static final int ONLY_ONE_CHANCE_TO_CHANGE_NAME_WITHIN_A_MONTH = 9357;
        public static final int THE_NUMBER_OF_PHOTO_OUT_OF_SIZE = 9358;

        public static final int API_ERROR_GROUP_NOT_FOUND = 4001;
        public static final int API_ERROR_JOINED_TOO_MANY_GROUP = 4002;
        public static final int API_ERROR_GROUP_NEED_VALIDATE = 4003;
        public static final int API_ERROR_TOPIC_LOCKED = 4004;
        public static final int API_ERROR_TOPIC_NOT_FOUND = 4005;

        public static final int API_ERROR_ADD_COMMENT_FAILED = 4006;
        public static final int API_ERROR_DELETE_COMMENT_FAILED = 4015;
        public static final int API_ERROR_REMOVE_TOPIC_ERROR = 4007;

        public static final int API_ERROR_CANT_BAN_MEMBER = 4008;
        public static final int API_ERROR_CANT_KICK_MEMBER = 4009;
        public static final int API_ERROR_CANT_QUIT_GROUP = 4010;
        public static final int API_ERROR_CANT_JOIN_GROUP = 4011;
        public static final int API_ERROR_CANT_REQUEST_JOIN_GROUP = 4012;
        public static final int API_ERROR_UNKNOWN_JOIN_GROUP_TYPE = 4013;
        public static final int API_ERROR_JOIN_GROUP_FAILED = 4014;

        public static final int API_ERROR_ADD_TOPIC_FAILED = 4016;

        /**
         * Both codes here share error_ban_word with API_ERROR_BAN_WORD in the switch below.
         */
        public static final int API_ERROR_BAN_WORD_GROUP = 4020;
        public static final int API_ERROR_BAN_WORD1 = 4021;


        // mail
        public static final int API_ERROR_IN_YOUR_BLACKLIST = 9001;
        public static final int API_ERROR_IN_TARGET_BLACKLIST = 9002;

    }

    /**
     * Status 500 wins over the code, so an error with status 500 and code 4005 yields error_500,
     * not error_topic_not_found. The if branch and every switch case, default included, assign
     * resourceId, so the no_more start value is always replaced before return.
     */
    private static int handleGeneralApiError(ApiError e) {
        int resourceId = R.string.no_more;
        try {
            // Rethrowing into a catch of the same type only binds err; the error never leaves this
            // method.
            throw e;
        } catch (ApiError err) {
            if (err.status == 500) {
                resourceId = R.string.error_500;
            } else {
                switch (err.code) {
                case 120:
                    resourceId = R.string.error_fail;
                    break;
                // These five codes also trigger logout in extendHandle; adding or removing one
                // here needs the same change there, or the user sees the relogin message without
                // being signed out.
                case 102:
                case 103:
                case 106:
                case 123:
                case 124:
                    resourceId = R.string.error_relogin;
                    break;
                case 121:
                case 122:
                    resourceId = R.string.error_user;
                    break;

                case ErrorCode.API_ERROR_ADD_COMMENT_FAILED:
                    resourceId = R.string.error_add_comment_failed;
                    break;

                case ErrorCode.API_ERROR_ADD_TOPIC_FAILED:
                    resourceId = R.string.error_add_topic_failed;
                    break;

                case ErrorCode.API_ERROR_DELETE_COMMENT_FAILED:
                    resourceId = R.string.error_delete_comment_failed;
                    break;

                case ErrorCode.API_ERROR_REMOVE_TOPIC_ERROR:
                    resourceId = R.string.error_remove_topic_error;
                    break;

                case ErrorCode.API_ERROR_TOPIC_LOCKED:
                    resourceId = R.string.error_topic_locked;
                    break;

                case ErrorCode.API_ERROR_TOPIC_NOT_FOUND:
                    resourceId = R.string.error_topic_not_found;
                    break;

                case ErrorCode.API_ERROR_CANT_BAN_MEMBER:
                    resourceId = R.string.error_cant_ban_user;
                    break;

                case ErrorCode.API_ERROR_CANT_JOIN_GROUP:
                    resourceId = R.string.error_cant_join_group;
                    break;

                case ErrorCode.API_ERROR_CANT_REQUEST_JOIN_GROUP:
                    resourceId = R.string.error_cant_request_join_group;
                    break;

                case ErrorCode.API_ERROR_GROUP_NEED_VALIDATE:
                    resourceId = R.string.error_group_need_validate;
                    break;

                case ErrorCode.API_ERROR_GROUP_NOT_FOUND:
                    resourceId = R.string.error_group_not_found;
                    break;

                case ErrorCode.API_ERROR_JOINED_TOO_MANY_GROUP:
                    resourceId = R.string.error_joined_too_many;
                    break;

                case ErrorCode.API_ERROR_JOIN_GROUP_FAILED:
                    resourceId = R.string.error_join_group_failed;
                    break;

                case ErrorCode.API_ERROR_USER_ALREADY_EXIST:
                    resourceId = R.string.error_user_already_exist;
                    break;

                case ErrorCode.API_ERROR_USER_NOT_FOUND:
                    resourceId = R.string.error_user_not_found;
                    break;

                case ErrorCode.API_ERROR_AVATAR_TOO_SMALL:
                    resourceId = R.string.error_avatar_too_small;
                    break;

                case ErrorCode.API_ERROR_AVATAR_IMAGE_UNKNOW:
                    resourceId = R.string.error_avatar_unknown;
                    break;

                case ErrorCode.API_ERROR_AVATAR_TOO_LARGE:
                    resourceId = R.string.error_avatar_too_large;
                    break;

                case ErrorCode.API_ERROR_BAN_WORD:
                case ErrorCode.API_ERROR_BAN_WORD1:
                case ErrorCode.API_ERROR_BAN_WORD_GROUP:
                    resourceId = R.string.error_ban_word;
                    break;

                case ErrorCode.API_ERROR_IN_YOUR_BLACKLIST:
                    resourceId = R.string.error_mail_in_your_blacklist;
                    break;

                case ErrorCode.API_ERROR_IN_TARGET_BLACKLIST:
                    resourceId = R.string.error_mail_in_target_blacklist;
                    break;
                case ErrorCode.API_ERROR_MAIL_MISSING_ARGS:
                    resourceId = R.string.error_mail_send_error;
                    break;
                case ErrorCode.API_ERROR_MAIL_TARGET_NOT_FOUND:
                    resourceId = R.string.error_mail_target_not_found;
                    break;
                case ErrorCode.API_ERROR_MAIL_INVALID_REQUEST_URI:
                // An invalid request URI and a missing URI share the permission message.
                case ErrorCode.API_ERROR_MAIL_URI_NOT_FOUND:
                    resourceId = R.string.error_mail_need_permission;
                    break;
                case ErrorCode.API_ERROR_NAME_TOO_LONG:
                    resourceId = R.string.error_name_too_long;
                    break;
                case ErrorCode.ONLY_ONE_CHANCE_TO_CHANGE_NAME_WITHIN_A_MONTH:
                    resourceId = R.string.error_user_has_only_chance_to_change_name_within_a_month;
                    break;
                case ErrorCode.API_ERROR_PHOTO_NOT_FOUND:
                    resourceId = R.string.error_photo_not_found;
                    break;
                case ErrorCode.THE_NUMBER_OF_PHOTO_OUT_OF_SIZE:
                    resourceId = R.string.error_photo_number_out_of_size;
                    break;
                case ErrorCode.API_ERROR_NEED_CAPTCHA:
                    resourceId = R.string.error_need_captcha;
                    break;

                // Code 1000 is matched as a literal and has no ErrorCode constant.
                case 1000:
                    resourceId = R.string.error_no_right;
                    break;
                // Any code not listed above, including ErrorCode entries absent from this switch,
                // lands here.
                default:
                    resourceId = R.string.error_unknown;
                    break;
                }
            }
        }
        return resourceId;
    }

    /**
     * Java tries catch clauses top to bottom, so each IOException subclass must stay above the
     * IOException clause, and Exception and Throwable must stay last; moving a broader clause up
     * would not compile. For example an UnknownHostException yields error_host, while a plain
     * IOException yields error_no_net.
     */
    private static int handleGeneralException(Throwable e) {
        int resourceId = R.string.no_more;
        try {
            throw e;
        } catch (IndexOutOfBoundsException err) {
        } catch (UnknownHostException err) {
            resourceId = R.string.error_host;
        } catch (HttpHostConnectException err) {
            resourceId = R.string.error_host;
        } catch (ConnectTimeoutException err) {
            resourceId = R.string.error_timeout;
        } catch (SocketTimeoutException err) {
            resourceId = R.string.error_timeout;
        } catch (SSLException err) {
            resourceId = R.string.error_https;
        } catch (IOException err) {
            resourceId = R.string.error_no_net;
        } catch (InterruptedException err) {
            resourceId = R.string.error_refreshing;
        } catch (Exception err) {
            resourceId = R.string.error_unknown;
        } catch (Throwable err) {
            resourceId = R.string.error_unknown;
        }
        return resourceId;
    }

    /**
     * For the session codes 102, 103, 106, 123 and 124 it logs out, then calls
     * sendFinishActivityBroadcast, then startSplashActivity, in that order, so local user data is
     * cleared before the splash activity is started. Other codes and non-ApiError throwables do
     * nothing.
     */
    private static void extendHandle(FragmentActivity context, Throwable e) {
        if (e instanceof ApiError) {
            int code = ((ApiError) e).code;

            switch (code) {
            case 102:
            case 103:
            case 106:
            case 123:
            case 124:
                LoginUtils.logout(context);
                UIUtils.sendFinishActivityBroadcast(context);
                UIUtils.startSplashActivity(context);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Only returns a resource id and shows nothing. A null e is not an ApiError and goes to
     * handleGeneralException, where throw null raises a NullPointerException that the Exception
     * clause maps to error_unknown.
     */
    public static int getErrorMessage(Throwable e) {
        return e instanceof ApiError ? handleGeneralApiError((ApiError) e)
                : handleGeneralException(e);
    }

    /**
     * With a null context nothing happens at all: no toast and no logout, even for session codes.
     */
    public static void handleException(FragmentActivity context, Throwable e) {
        if (null != context) {
            Toaster.showShort(context, getErrorMessage(e));
            extendHandle(context, e);
        }
    }
}

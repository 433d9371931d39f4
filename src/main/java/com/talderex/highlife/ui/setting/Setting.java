/*
 * Settings screen for notification switches, cache and location clearing, a version check and
 * logout. onCreate inflates the layout, binds views, copies notification flags from the app's
 * artery controller into four checkboxes, and then registers this activity as the click and check
 * listener. Toggles write into mArteryStatus, which onDestroy saves to preferences and passes back
 * to the controller while logged in. Row clicks go through onClick to a lazily built
 * ProgressDialogTask or to a dialog, and CheckVersionTask's result chooses between the update
 * dialog from onCreateDialog, an up-to-date toast and an error toast.
 */
package com.talderex.highlife.ui.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.ArteryStatus;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.ErrorHandler;
import com.talderex.highlife.utils.LoginUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.Group;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class Setting extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    @InjectView(R.id.iv_group_logo)
    ImageView mGroupLogo;

    @InjectView(R.id.tv_setting_about_group)
    TextView mAboutGroup;

    @InjectView(R.id.tv_setting_free_cookies)
    TextView mFreeCookies;

    @InjectView(R.id.tv_setting_free_location)
    TextView mFreeLocation;

    @InjectView(R.id.tv_setting_check_update)
    TextView mCheckUpdate;

    @InjectView(R.id.btn_setting_logout)
    TextView mLogout;

    @InjectView(R.id.cb_notification_topic_comment)
    CheckBox mCbNotificationTopicComment;

    @InjectView(R.id.cb_notification_topic_comment_quote)
    CheckBox mCbNotificationTopicCommentQuote;

    @InjectView(R.id.cb_notification_doumail)
    CheckBox mCbNotificationDoumail;

    @InjectView(R.id.cb_notification_topic_like)
    CheckBox mCbNotificationTopicLike;

    private Group mGroup;
    /**
     * Notification flags read in initNotification and edited by onCheckedChanged; null when the
     * controller returns none.
     */
    private ArteryStatus mArteryStatus;

    /**
     * Each task field stays null until first use and is then reused on every later click.
     */
    private FreeLocationTask mFreeLocationTask;
    private CheckVersionTask mCheckVersionTask;
    private ClearImageCacheTask mClearImageCacheTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        ButterKnife.inject(this);
        setActionBarTitle(R.string.settig);
        // initNotification runs before initOnCheck, so the setChecked calls that fill the boxes do
        // not reach onCheckedChanged.
        initNotification();
        initOnClick();
        initOnCheck();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saving and pushing happen only while LoginUtils.isLogin() is true, and mArteryStatus is
        // passed as it is, null included.
        if (LoginUtils.isLogin()) {
            PreferenceUtils.saveArteryStatus(this, mArteryStatus);
            HighLifeApplication.getApp().getArteryController().updateArteryStatus(mArteryStatus);
        }
    }

    private void initOnClick() {
        mAboutGroup.setOnClickListener(this);
        mGroupLogo.setOnClickListener(this);
        mFreeLocation.setOnClickListener(this);
        mFreeCookies.setOnClickListener(this);
        mCheckUpdate.setOnClickListener(this);
        mLogout.setOnClickListener(this);
    }

    private void initOnCheck() {
        mCbNotificationTopicComment.setOnCheckedChangeListener(this);
        mCbNotificationTopicCommentQuote.setOnCheckedChangeListener(this);
        mCbNotificationDoumail.setOnCheckedChangeListener(this);
        mCbNotificationTopicLike.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The logo and the about row share one action, which opens group info.
            case R.id.iv_group_logo:
            case R.id.tv_setting_about_group:
                UIUtils.startGroupInfoActivity(this);
                break;
            case R.id.tv_setting_free_cookies:
                startClearImageCache();
                break;
            case R.id.tv_setting_free_location:
                startFreeLocationTask();
                break;

            case R.id.tv_setting_check_update:
                startCheckVersion();
                break;

            case R.id.btn_setting_logout:
                showLogoutDialog();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each box writes one flag straight into mArteryStatus, and nothing is saved until
        // onDestroy. A null mArteryStatus makes any toggle throw NullPointerException.
        switch (buttonView.getId()) {
            case R.id.cb_notification_topic_comment:
                mArteryStatus.notificationTopicComment = isChecked;
                break;

            case R.id.cb_notification_topic_comment_quote:
                mArteryStatus.notificationTopicQuoteComment = isChecked;
                break;

            case R.id.cb_notification_doumail:
                mArteryStatus.notificationDoumail = isChecked;
                break;

            case R.id.cb_notification_topic_like:
                mArteryStatus.notificationTopicLike = isChecked;
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The action bar home item closes the screen; other items go to the base class, and
            // its answer is returned.
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.version_update)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id=com.talderex.highlife"));
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            Toaster.showShort(Setting.this, getString(R.string.update_version_error));
                        }
                    }
                })
                .create();
    }

    private void showLogoutDialog() {
        // Confirming records the logout, logs out, sends the finish-activity broadcast and then
        // opens the splash screen, in that order. Cancel only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout_confirm)
                .setPositiveButton(getString(R.string.logout_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        StatUtils.onLogout(Setting.this);
                        LoginUtils.logout(Setting.this);
                        UIUtils.sendFinishActivityBroadcast(Setting.this);
                        UIUtils.startSplashActivity(Setting.this);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    private void startFreeLocationTask() {
        // Built on the first click and started again on each later click.
        if (mFreeLocationTask == null) {
            mFreeLocationTask = new FreeLocationTask(this, R.string.free_location);
        }
        mFreeLocationTask.start();
    }

    private void startClearImageCache() {
        if (mClearImageCacheTask == null) {
            mClearImageCacheTask = new ClearImageCacheTask(this, R.string.free_cookies);
        }
        mClearImageCacheTask.start();
    }

    private void startCheckVersion() {
        if (mCheckVersionTask == null) {
            mCheckVersionTask = new CheckVersionTask(this, R.string.check_update);
        }
        mCheckVersionTask.start();
    }

    private void initNotification() {
        mArteryStatus = HighLifeApplication.getApp().getArteryController().getArteryStatus();
        if (mArteryStatus != null) {
            mCbNotificationDoumail.setChecked(mArteryStatus.notificationDoumail);
            mCbNotificationTopicComment.setChecked(mArteryStatus.notificationTopicComment);
            mCbNotificationTopicCommentQuote.setChecked(mArteryStatus.notificationTopicQuoteComment);
            mCbNotificationTopicLike.setChecked(mArteryStatus.notificationTopicLike);
        }

    }




    private class CheckVersionTask extends ProgressDialogTask<Integer> {

        public CheckVersionTask(FragmentActivity activity,int resId) {
            super(activity, resId);
        }

        @Override
        protected Integer run(UserProfile userProfile) throws Exception {
            // err ends as a string resource id, or as 0 when no update is due. onSuccess passes
            // any non-zero value other than version_update to getString, so
            // ErrorHandler.getErrorMessage must return a string resource id.
            int err = 0;
            int maxRetries = 3;
            // Makes up to 3 attempts. A null response and a socket timeout both retry; a timeout
            // leaves error_timeout if every attempt ends that way. Any other exception stops with
            // its error message.
            for (int i = 0; i < maxRetries; i++) {
                try {
                    JSONObject json = ApiUtils.getVersion();
                    if (json == null) {
                        // A null response uses up an attempt without changing err, so three null
                        // responses return 0 and onSuccess shows the up-to-date toast.
                        continue;
                    }
                    // A zero r compares version_max with 201, the version code of this build. A
                    // non-zero r asks for an update only when err equals version_low, compared
                    // ignoring case.
                    if (json.getInt("r") == 0) {
                        // For example, a version_max of 205 sets version_update, while 201 or
                        // lower leaves err as it was.
                        if (json.getInt("version_max") > 201) {
                            err = R.string.version_update;
                        }
                    } else {
                        String errString = json.getString("err");
                        if (errString.equalsIgnoreCase("version_low")) {
                            err = R.string.version_update;
                        }
                    }
                    // Any parsed response ends the loop, whether or not it asked for an update.
                    break;

                } catch (SocketTimeoutException e) {
                    err = R.string.error_timeout;
                } catch (Exception e) {
                    err = ErrorHandler.getErrorMessage(e);
                    break;
                }
            }
            return err;
        }

        @Override
        public void onSuccess(Integer result) throws Exception {
            super.onSuccess(result);
            // 0 shows the up-to-date toast; an error shows its message.
            if (result == R.string.version_update) {
                // showDialog builds the dialog through onCreateDialog on first use, and the
                // Activity keeps and reuses managed dialogs per id after that.
                showDialog(1);
            } else if (result == 0) {
                Toaster.showShort(Setting.this, getString(R.string.setting_version_is_latest));
            } else {
                // result must be a valid string resource id here, or getString throws.
                Toaster.showShort(Setting.this, getString(result));
            }
        }
    }


    private class FreeLocationTask extends ProgressDialogTask<Void> {

        public FreeLocationTask(FragmentActivity activity, int resId) {
            super(activity, resId);
        }

        @Override
        protected Void run(UserProfile userProfile) throws Exception {
            // userProfile is ignored, and the task returns no value, so onSuccess only reports the
            // outcome.
            ApiUtils.clearLocationInfo();
            return null;
        }

        @Override
        protected void onSuccess(Void ts) throws Exception {
            super.onSuccess(ts);
            // The toast and the stat event run after the base class's success handling.
            Toaster.showShort(Setting.this, getString(R.string.location_has_been_cleared_success));
            StatUtils.onClearLocation(Setting.this);
        }
    }

    private class ClearImageCacheTask extends ProgressDialogTask<Void> {

        public ClearImageCacheTask(FragmentActivity activity, int message) {
            super(activity, message);
        }

        @Override
        protected Void run(UserProfile userProfile) throws Exception {
            // Only the image loader's disc cache is cleared, not its memory cache; the app's temp
            // files are deleted afterward.
            ImageLoader.getInstance().clearDiscCache();
            MyFileUtils.deleteTempFile(Setting.this);
            return null;
        }

        @Override
        protected void onSuccess(Void ts) throws Exception {
            super.onSuccess(ts);
            Toaster.showShort(Setting.this, getString(R.string.cache_has_been_cleared_success));
        }
    }
}

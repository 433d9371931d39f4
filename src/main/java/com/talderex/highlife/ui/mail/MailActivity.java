/*
 * Shows one mail conversation with the user passed in the launching intent. From it the current
 * user can send mail to that user, delete the thread, report or block them, or open their profile.
 * The MailFragment declared in the layout holds the message list, and after a send or a sync the
 * activity hands it fresh mail through refresh. Network work runs in inner task classes whose
 * success callbacks read the shared mTarget, mContentEdit and mMailFragment. When the server
 * demands a captcha, mHandler shows a captcha dialog, and that dialog's positive button sends the
 * text again with the token and answer.
 */
package com.talderex.highlife.ui.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.api.ApiError;
import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.controller.NotificationsController;
import com.talderex.highlife.database.DatabaseProvider;
import com.talderex.highlife.dialogfragment.BaseDialogFragment;
import com.talderex.highlife.dialogfragment.CaptchDialogFragment;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.CaptchaError;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.receiver.NotificationSyncReceiver;
import com.talderex.highlife.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.ErrorHandler;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.utils.Utils;
import com.talderex.model.group.Mail;
import com.talderex.model.group.MailThread;
import com.talderex.model.group.Reason;
import com.talderex.model.group.User;

import java.util.List;

public class MailActivity extends BaseActivity implements CaptchDialogFragment.CaptchaDialogListener,
        NotificationSyncReceiver.NotificationSyncListener {
    /**
     * Request code given to the captcha dialog when mHandler shows it.
     */
    private static final int CAPTCHERROR_REQUEST_CODE = 1;
    /**
     * Value of Message.what that SendTask posts to mHandler when the server asks for a captcha.
     */
    private final int CAPTCHA = 0;
    private MailFragment mMailFragment;
    private User mTarget;

    @InjectView(R.id.send)
    ImageButton mSend;
    @InjectView(R.id.content)
    EditText mContentEdit;
    private DeleteMailThreadTask mDeleteMailThreadTask;
    /**
     * Report reasons fetched by doReportTask; the reason dialog reads this field again each time
     * an item is picked.
     */
    private Reason mReason;
    /**
     * Id of the reason picked in the report dialog; it is preset to the first reason and passed to
     * ReportUserTask on OK.
     */
    private String mReasonID;
    DatabaseProvider mDB;
    private RefreshMailListTask mRefreshMailListTask;
    private NotificationSyncReceiver mNotificationSyncReceiver;

    @Override
    public void onClickPositivieButton(BaseDialogFragment dialogFragment) {
        CaptchDialogFragment captchDialogFragment = (CaptchDialogFragment) dialogFragment;
        String captch = captchDialogFragment.getCaptchString();
        String token = captchDialogFragment.getCaptchToken();
        if (TextUtils.isEmpty(captch)) {
            Toaster.showShort(this, R.string.must_fill_captcha);
        } else {
            CaptchDialogFragment.dismiss(this, CaptchDialogFragment.class.getSimpleName());
            startCaptchaSendTask(mContentEdit.getText().toString(), token, captch);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before injecting, since the injector finds mSend and mContentEdit
        // in it and throws if either is missing.
        setContentView(R.layout.mail);
        ButterKnife.inject(this);

        mDB = MiscUtils.getDatabaseProvider();
        // The list fragment is declared in the layout, so it can be found once setContentView has
        // returned.
        mMailFragment = (MailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        Intent intent = getIntent();
        if (intent != null) {
            mTarget = intent.getParcelableExtra("extra_data");
        }

        if (mTarget != null) {
            // The fragment needs the target id before it loads, because every thread request it
            // makes is keyed by it.
            mMailFragment.setTargetID(mTarget.id);
        }

        setActionBarTitle(mTarget.name);
        setTitlecenterlized();

        // Tapping the input field scrolls the list to its bottom.
        mContentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMailFragment.jumpListViewToBottom();
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text decides whether to send, so input made only of whitespace shows the
                // empty-content toast instead.
                String content = mContentEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    startSendTask(content);
                } else {
                    Toaster.showShort(MailActivity.this, R.string.empty_content);
                }
            }
        });

        // Registered last, after mMailFragment and mTarget are set, because a sync callback uses
        // both.
        initNotificationSyncReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so that any exception here is only printed and never breaks
        // teardown.
        try {
            if (mNotificationSyncReceiver != null) {
                LocalBroadcastManager.getInstance(HighLifeApplication.getApp()).unregisterReceiver(mNotificationSyncReceiver);
            }
            mNotificationSyncReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id goes to the base class.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_info:
                UIUtils.startShownUserProfileActivity(this, mTarget);
                break;
            case R.id.menu_delete:
                doDeleteMailThreadTask();
                break;
            case R.id.menu_report:
                new doReportTask().execute();
                break;
            case R.id.menu_block:
                new BlockTask(mTarget.id).execute();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Deletes the whole thread with mTarget on the server under a progress dialog, then drops it
     * from the locally stored thread list and closes the screen.
     */
    private class DeleteMailThreadTask extends ProgressDialogTask<Void> {

        public DeleteMailThreadTask() {
            super(MailActivity.this, getString(R.string.deleting));
        }

        @Override
        protected Void run(UserProfile currentUser) throws Exception {
            ApiUtils.deleteMailThread(mTarget.id);
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) throws Exception {
            super.onSuccess(aVoid);
            // Only the first cached thread whose targetId matches is removed, and the shortened
            // list is then written back for the current user. If nothing is cached the write is
            // skipped, but the activity still finishes.
            List<MailThread> mailList = mDB.getMailThreads(MiscUtils.getCurrentUser().id);
            if (mailList != null) {
                for (int i = 0; i < mailList.size(); i++) {
                    if (mailList.get(i).targetId.equals(mTarget.id)) {
                        mailList.remove(i);
                        break;
                    }
                }
                Utils.updateMailThreadDataBase(MiscUtils.getCurrentUser(), mailList, false);
            }

            MailActivity.this.finish();
        }
    }

    /**
     * Sends mContent to mTarget. The captcha token and answer are set only by the five-argument
     * constructor and stay null for a plain send.
     */
    private class SendTask extends ProgressDialogTask<List<Mail>> {
        private String mContent;
        private String mCaptchaToken = null;
        private String mCaptchaString = null;

        public SendTask(final FragmentActivity activity, final int msgResId, String content) {
            super(activity, msgResId);
            mContent = content;
        }

        public SendTask(final FragmentActivity activity, final int msgResId, final String content,
                final String captchaToken, final String captchaString) {
            super(activity, msgResId);
            mContent = content;
            this.mCaptchaToken = captchaToken;
            this.mCaptchaString = captchaString;
        }

        @Override
        protected List<Mail> run(UserProfile currentUser) throws Exception {
            try {
                ApiUtils.sendMail(mContent, mTarget.id, mCaptchaToken, mCaptchaString);
            } catch (ApiError e) {
                // A captcha demand is not reported as a failure. The dialog is requested on the
                // main thread through mHandler, and null is returned so that onSuccess leaves the
                // typed text in place. Other API errors are rethrown to the task.
                if (e.code == ErrorHandler.ErrorCode.API_ERROR_NEED_CAPTCHA) {
                    // captcha required: ask the user to fill it in
                    Message msg = new Message();
                    msg.what = CAPTCHA;
                    msg.obj = e;
                    mHandler.sendMessage(msg);
                    return null;
                }
                throw e;
            }
            // After a successful send the thread is fetched again with 0 and a count of 10, and
            // that list is what onSuccess hands to the fragment.
            return ApiUtils.getThread(mTarget.id, 0, 10);
        }

        @Override
        protected void onSuccess(List<Mail> result) throws Exception {
            super.onSuccess(result);
            // Null means the captcha path was taken. Only a completed send clears the input,
            // merges the mails into the list and records the send statistic.
            if (result != null) {
                mContentEdit.setText("");
                mMailFragment.refresh(result);
                StatUtils.onSendMessage(MailActivity.this);
            }
        }
    }

    /**
     * Created with the activity on the main thread, so the captcha dialog is shown there even
     * though SendTask posts from its background run.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CAPTCHA:
                    // The captcha data is taken from the ApiError carried in msg.obj.
                    CaptchaError captcha = Utils.getCaptcha((ApiError) msg.obj);
                    CaptchDialogFragment.show(MailActivity.this, CAPTCHERROR_REQUEST_CODE, captcha);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Fetches the report reasons, lets the user pick one in a single-choice dialog, and reports
     * mTarget with it on OK.
     */
    private class doReportTask extends SafeAsyncTask<Void> {

        @Override
        public Void call() throws Exception {
            mReason = ApiUtils.getReportReason();
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) throws Exception {
            super.onSuccess(aVoid);
            // the first reason is checked by default
            mReasonID = (mReason != null && mReason.report_topic_reasons.size() > 0)
                    ? mReason.report_topic_reasons.get(0).id : null;
            // The dialog preselects index 0, matching mReasonID. When there are no reasons,
            // mReasonID stays null and OK reports with a null reason id.
            new AlertDialog.Builder(MailActivity.this)
                    .setTitle(R.string.report_user)
                    .setSingleChoiceItems(getReportReasonLabels(mReason), 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the list position, so it indexes the same
                            // report_topic_reasons list the labels were built from.
                            mReasonID = mReason.report_topic_reasons.get(which).id;
                        }
                    })
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ReportUserTask(mReasonID).execute();
                        }
                    })
                    .show();
        }
    }

    /**
     * Builds the labels in the same order as report_topic_reasons, so label i belongs to reason i.
     * Returns null when reason is null and an empty array when it has no reasons.
     */
    private String[] getReportReasonLabels(Reason reason) {
        String[] reasonList = null;
        if (reason != null) {
            reasonList = new String[reason.report_topic_reasons.size()];
            for (int i = 0; i < reason.report_topic_reasons.size(); i++) {
                reasonList[i] = reason.report_topic_reasons.get(i).value;
            }
        }

        return reasonList;
    }

    private class ReportUserTask extends SafeAsyncTask<Void> {

        private String reasonId;

        private ReportUserTask(String reasonId) {
            this.reasonId = reasonId;
        }

        @Override
        public Void call() throws Exception {
            // Reports mTarget with the reason id that was chosen when OK was pressed.
            ApiUtils.reportUser(mTarget.id, reasonId);
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) throws Exception {
            super.onSuccess(aVoid);
            Toaster.showShort(MailActivity.this, getString(R.string.report_success));
        }
    }

    /**
     * Blocks the given user on the server and confirms with a toast; the id comes from mTarget
     * when the menu item is picked.
     */
    private class BlockTask extends SafeAsyncTask<Void> {

        private String userId;

        private BlockTask(String uid) {
            userId = uid;
        }

        @Override
        public Void call() throws Exception {
            ApiUtils.blockUser(userId);
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) throws Exception {
            super.onSuccess(aVoid);
            Toaster.showShort(MailActivity.this, getString(R.string.block_complete));
        }
    }

    @Override
    public void onNotificationSync(int unreadNotifications) {
    }

    @Override
    public void onDoumailSync(int unreadDoumails) {
        // Refreshes only when there is unread mail and a known target id; a sync reporting 0
        // unread does nothing.
        if (unreadDoumails > 0 && mTarget != null && !TextUtils.isEmpty(mTarget.id)) {
            startRefreshMailListTask(mTarget.id);
        }
    }

    private void startCaptchaSendTask(String content, String token, String captch) {
        // Both send paths show the sending message; this one also carries the captcha token and
        // answer.
        new SendTask(MailActivity.this, R.string.sending, content, token, captch).start(0);
    }

    private void startSendTask(String content) {
        new SendTask(MailActivity.this, R.string.sending, content).start(0);
    }

    private void doDeleteMailThreadTask() {
        if (mDeleteMailThreadTask == null) {
            mDeleteMailThreadTask = new DeleteMailThreadTask();
        }
        mDeleteMailThreadTask.execute();
    }

    private void startRefreshMailListTask(String targetId) {
        if (!TextUtils.isEmpty(targetId)) {
            // A refresh still held in mRefreshMailListTask is cancelled before a new one starts,
            // so the field always refers to the newest request.
            if (mRefreshMailListTask != null) {
                mRefreshMailListTask.cancel(true);
            }
            mRefreshMailListTask = new RefreshMailListTask(targetId);
            mRefreshMailListTask.execute();
        }

    }

    /**
     * Fetches only the unread mails of the thread with mTargetId and merges them into the list.
     */
    private class RefreshMailListTask extends SafeAsyncTask<List<Mail>> {

        private String mTargetId;

        public RefreshMailListTask(String targetId) {
            mTargetId = targetId;
        }

        @Override
        public List<Mail> call() throws Exception {
            List<Mail> data = null;
            MailThread mailThread = ApiUtils.getUserThread(mTargetId);
            // The thread summary gives the unread count. With 3 unread, the thread is fetched with
            // 0 and a count of 3; with none, no mail request is made and null is returned.
            if (mailThread != null && mailThread.unread_count > 0) {
                data = ApiUtils.getThread(mTargetId, 0, mailThread.unread_count);
            }
            return data;
        }

        @Override
        protected void onSuccess(List<Mail> newMail) throws Exception {
            super.onSuccess(newMail);
            if (newMail != null && !newMail.isEmpty() && mMailFragment != null) {
                mMailFragment.refresh(newMail);
                NotificationsController controller = HighLifeApplication.getApp().getNotificationsController();
                int unreadDoumails = controller.getUnreadMailsCount();
                // The global unread count drops by the number of mails just shown and is clamped
                // at zero: 5 unread minus 3 fetched leaves 2, while 2 minus 3 becomes 0.
                unreadDoumails -= newMail.size();
                if (unreadDoumails < 0) {
                    unreadDoumails = 0;
                }
                resetUnreadMailCount(unreadDoumails);
            }
        }
    }

    /**
     * Stores the new unread count in the notifications controller and then has it build its mail
     * sync broadcast; negative counts are ignored.
     */
    private void resetUnreadMailCount(int mailsCount) {
        if (mailsCount >= 0) {
            NotificationsController controller = HighLifeApplication.getApp().getNotificationsController();
            controller.updateUnreadMailsCount(mailsCount);
            controller.buildDoumailSyncBroadcast();
        }
    }

    /**
     * Listens for both the unread-notification and unread-mail actions through the app's
     * LocalBroadcastManager, with this activity set as the receiver's listener.
     */
    private void initNotificationSyncReceiver() {
        mNotificationSyncReceiver = new NotificationSyncReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationsController.ACTION_UNREAD_NOTIFICATION);
        intentFilter.addAction(NotificationsController.ACTION_UNREAD_DOUMAIL);
        LocalBroadcastManager.getInstance(HighLifeApplication.getApp()).registerReceiver(mNotificationSyncReceiver, intentFilter);
        mNotificationSyncReceiver.setNotificationSyncListener(this);
    }
}

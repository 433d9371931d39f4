/*
 * Activity for replying to a topic or to one of its comments, chosen by the boolean extra
 * "extra_FLAG". When the flag is set it quotes the comment from "extra_data_1" and replies under
 * the topic id in "extra_data_0"; otherwise it quotes the topic from "extra_data". ReplyTask sends
 * the reply, and when the server demands a captcha it posts a message to mHandler, which shows
 * CaptchDialogFragment. That dialog's positive button calls onClickPositivieButton, which retries
 * through ReplyWithCaptchaTask. Either task broadcasts the new comment and finishes the activity
 * on success.
 */
package com.talderex.highlife.ui.topic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.api.ApiError;
import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.BaseDialogFragment;
import com.talderex.highlife.dialogfragment.CaptchDialogFragment;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.CaptchaError;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.ErrorHandler;
import com.talderex.highlife.utils.LoginUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.utils.Utils;
import com.talderex.model.group.Comment;
import com.talderex.model.group.Topic;

public class ReplyTopic extends BaseActivity implements CaptchDialogFragment.CaptchaDialogListener {

    @InjectView(R.id.et_reply_topic_content)
    EditText mContent;

    @InjectView(R.id.tv_quote_content)
    TextView mQuote;

    /**
     * Read in both modes but dereferenced only when mIsRefComment is false.
     */
    private Topic mTopic = null;

    /**
     * Topic id used only when replying to a comment.
     */
    private String mTopicID = null;

    /**
     * Quoted comment; its id becomes the reply target in comment mode, and null is sent in topic
     * mode.
     */
    private Comment mComment = null;

    private boolean mIsRefComment = false;

    /**
     * Request code handed to the captcha dialog.
     */
    private final int CAPTCHERROR_REQUEST_CODE = 1;

    /**
     * Message what value that mHandler maps to showing the captcha dialog.
     */
    private final int CAPTCHA = 0;

    @Override
    public void onClickPositivieButton(BaseDialogFragment dialog) {
        CaptchDialogFragment captchaDialog = (CaptchDialogFragment) dialog;
        String captchString = captchaDialog.getCaptchString();
        String captchaToken = captchaDialog.getCaptchToken();
        if (TextUtils.isEmpty(captchString)) {
            Toaster.showShort(this, R.string.must_fill_captcha);
        } else {
            CaptchDialogFragment.dismiss(this, CaptchDialogFragment.class.getSimpleName());
            new ReplyWithCaptchaTask(this, R.string.sending, captchaToken, captchString).start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reply_topic);
        ButterKnife.inject(this);

        Intent data = getIntent();

        mIsRefComment = data.getBooleanExtra("extra_FLAG", false);
        mTopic = data.getParcelableExtra("extra_data");
        mTopicID = data.getStringExtra("extra_data_0");

        mComment = data.getParcelableExtra("extra_data_1");

        // Both modes set the same title; only the quote differs, showing the author name then the
        // comment text or the topic title.
        if (mIsRefComment) {
            setActionBarTitle(R.string.reply_title);
            // The comment extra must be present when the flag is set, and the topic extra
            // otherwise.
            mQuote.setText(mComment.author.name + ": " + mComment.text);
        } else {
            setActionBarTitle(R.string.reply_title);
            mQuote.setText(mTopic.author.name + ": " + mTopic.title);
        }

        setActionBarMenuItem(R.drawable.ic_title_ok);
        setActionBarBackItem(R.drawable.ic_title_cancel);
    }

    @Override
    protected void onClickActionBarItem() {
        try {
            // Any non-empty text passes, spaces included, and it is sent exactly as typed.
            if (mContent.getText().toString().length() > 0) {
                new ReplyTask(this, R.string.sending).start();
            } else {
                Toaster.showShort(this, getString(R.string.error_empty_content));
            }
        } catch (Exception e) {
            // Errors raised while starting the task go to ErrorHandler instead of escaping the
            // click.
            ErrorHandler.handleException(this, e);
        }
    }

    @Override
    protected void onClickBack() {

        // Any text at all triggers the discard confirmation.
        if (!TextUtils.isEmpty(mContent.getText().toString())) {
            new AlertDialog.Builder(this).setTitle(R.string.confirm_cancel)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else {
            finish();
        }
    }

    private class ReplyTask extends ProgressDialogTask<Comment> {

        public ReplyTask(FragmentActivity activity, int resID) {
            super(activity, resID);
        }

        /**
         * The captcha and code 1000 cases absorb the error and return null, which onSuccess treats
         * as nothing posted; other API errors are rethrown out of run.
         */
        protected Comment run(UserProfile currentUser) throws Exception {
            Comment comment = null;
            try {
                if (mIsRefComment) {
                    comment = ApiUtils.replyTopic(mTopicID, mContent.getText().toString(), mComment.id);
                } else {
                    comment = ApiUtils.replyTopic(mTopic.id, mContent.getText().toString(), null);
                }
            } catch (ApiError e) {
                if (e.code == ErrorHandler.ErrorCode.API_ERROR_NEED_CAPTCHA) {
                    // The ApiError travels in the message so the handler can extract the captcha
                    // from it. mHandler is created with the activity on the main thread, so the
                    // dialog is shown from that thread.
                    Message msg = new Message();
                    msg.what = CAPTCHA;
                    msg.obj = e;
                    mHandler.sendMessage(msg);
                } else if (e.code == 1000) {
                    LoginUtils.logout(ReplyTopic.this);
                    UIUtils.sendFinishActivityBroadcast(ReplyTopic.this);
                    UIUtils.startSplashActivity(ReplyTopic.this);
                    Toaster.showShort(ReplyTopic.this, R.string.error_no_right_login_again);
                } else {
                    throw e;
                }
            }
            return comment;
        }

        @Override
        protected void onSuccess(Comment result) throws Exception {
            super.onSuccess(result);

            // No comment was posted when the result is null, as after a captcha request.
            if (result == null) {
                return;
            }
            if (mIsRefComment) {
                StatUtils.onCreateQouteComment(ReplyTopic.this);
            } else {
                StatUtils.onCreateComment(ReplyTopic.this);
            }

            if (result != null) {
                // The action string carries the new comment under "extra_data" for any registered
                // receiver, then the activity closes.
                Intent intent = new Intent("com.talderex.highlife.action.new.comment");
                intent.setAction("com.talderex.highlife.action.new.comment");
                intent.putExtra("extra_data", result);
                sendBroadcast(intent);
                finish();
            }
        }
    }

    /**
     * Repeats the reply with the captcha token and answer. Unlike ReplyTask, run catches no
     * ApiError, so any API error, including another captcha demand, propagates out of run.
     */
    private class ReplyWithCaptchaTask extends ProgressDialogTask<Comment> {

        private String captchaToken = null;

        private String captchaString = null;

        public ReplyWithCaptchaTask(FragmentActivity activity, int resID, String captchaToken, String captchaString) {
            super(activity, resID);
            this.captchaToken = captchaToken;
            this.captchaString = captchaString;
        }

        @Override
        protected Comment run(UserProfile currentUser) throws Exception {
            Comment comment = null;
            if (mIsRefComment) {
                comment = ApiUtils.replyTopicWithCaptcha(mTopicID, mContent.getText().toString(), mComment.id,
                        captchaToken, captchaString);
            } else {
                comment = ApiUtils.replyTopicWithCaptcha(mTopic.id, mContent.getText().toString(), null, captchaToken,
                        captchaString);
            }
            return comment;
        }

        @Override
        protected void onSuccess(Comment result) throws Exception {
            super.onSuccess(result);

            // A null result leaves the screen open with the text intact.
            if (result != null) {
                if (mIsRefComment) {
                    StatUtils.onCreateQouteComment(ReplyTopic.this);
                } else {
                    StatUtils.onCreateComment(ReplyTopic.this);
                }
                Intent intent = new Intent("com.talderex.highlife.action.new.comment");
                intent.setAction("com.talderex.highlife.action.new.comment");
                intent.putExtra("extra_data", result);
                sendBroadcast(intent);
                finish();
            }
        }
    }

    /**
     * Only CAPTCHA is handled: Utils.getCaptcha builds the dialog's data from the ApiError, and
     * the dialog's positive button leads back to onClickPositivieButton.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case CAPTCHA:
                    CaptchaError captchaError = Utils.getCaptcha((ApiError) msg.obj);
                    CaptchDialogFragment.show(ReplyTopic.this, CAPTCHERROR_REQUEST_CODE, captchaError);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
}

/*
 * Shows the logo while a task works out the login status, then opens the feed or the welcome
 * screen and finishes. CheckUserTask reads the status and, for any status other than NOT_LOGIN,
 * sets the session. onPostExecute stores the status and posts message 0. The handler waits until
 * DURATION has passed since the last onResume, posting itself again for the remainder, before it
 * navigates. onDestroy cancels the task and drops pending messages.
 */
package com.talderex.highlife.ui.welcome;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.LoginUtils;
import com.talderex.highlife.utils.LoginUtils.USER_STATUS;
import com.talderex.highlife.utils.UIUtils;

import natalya.log.NLog;

public class Splash extends BaseActivity {
    private static final String  TAG      = Splash.class.getSimpleName();

    /**
     * Minimum time in milliseconds the splash stays up, counted from onResume.
     */
    private static final long    DURATION = 500l;

    @InjectView(R.id.logo)
    ImageView                    mImageView;

    private CheckUserTask        mCheckUserTask;

    private USER_STATUS          mUserStatus;

    private long                 mResumeTime;

    /**
     * Example: if the status arrives 200 ms after resume, the handler posts again with a 300 ms
     * delay; on that run the elapsed time is at least 500 ms, so showActivity runs.
     */
    Handler                      mHandler = new Handler() {

                                              @Override
                                              public void handleMessage(Message msg) {
                                                  super.handleMessage(msg);

                                                  long duration = System.currentTimeMillis()
                                                          - mResumeTime;
                                                  if (duration < DURATION) {
                                                      mHandler.sendEmptyMessageDelayed(0, DURATION
                                                              - duration);
                                                  } else {
                                                      showActivity(mUserStatus);
                                                  }
                                              }
                                          };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        ButterKnife.inject(this);

        startCheckUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume, so coming back from the background restarts the minimum wait.
        mResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a task still
        // running does not post the navigation message; one already posted is removed.
        if (mCheckUserTask != null) {
            mCheckUserTask.cancel(true);
        }
        mHandler.removeMessages(0);
    }

    private void startCheckUser() {
        NLog.d(TAG, "start check user");
        // Replaces any earlier task so only one check runs.
        if (mCheckUserTask != null) {
            mCheckUserTask.cancel(true);
        }
        mCheckUserTask = new CheckUserTask();
        mCheckUserTask.execute();
    }

    private void showActivity(USER_STATUS userStatus) {
        // Any other status, including NOT_LOGIN or null, leads to the welcome screen.
        if (userStatus == USER_STATUS.REGISTER_IN_ANDUSTAR) {
            UIUtils.startFeedActivity(Splash.this);
        } else {
            UIUtils.startWelcomeActivity(Splash.this);
        }

        finish();
    }

    private class CheckUserTask extends AsyncTask<Void, Void, USER_STATUS> {

        @Override
        protected USER_STATUS doInBackground(Void... params) {
            USER_STATUS status = LoginUtils.getUserStatus();
            if (status != USER_STATUS.NOT_LOGIN) {
                ApiUtils.setAndustarSession(ApiUtils.getSession());
            }
            return status;
        }

        @Override
        protected void onPostExecute(USER_STATUS result) {
            NLog.d(TAG, "user status is " + result);
            mUserStatus = result;
            mHandler.sendEmptyMessage(0);
        }

    }
}

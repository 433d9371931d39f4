/*
 * Signs a user in, either by name and password or by a token returned from a third-party account
 * chooser, then opens the next screen based on the resulting user status. Both paths run a
 * ProgressDialogTask whose run logs in, fetches group info, stores the member role and count in
 * preferences, updates the profile, rejoins the group when needed and returns a USER_STATUS that
 * onSuccess passes to showActivity. The token path depends on call order: onActivityResult only
 * records the token and a flag, and onPostResume starts the task. Each kind of task is held in one
 * field, and starting a new one cancels the previous one.
 */
package com.talderex.highlife.ui.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.LoginUtils;
import com.talderex.highlife.utils.LoginUtils.USER_STATUS;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.Group;

import natalya.log.NLog;

public class Login extends BaseActivity implements TextView.OnEditorActionListener {

    @InjectView(R.id.et_name)
    EditText mName;

    @InjectView(R.id.et_password)
    EditText mPassword;

    @InjectView(R.id.btn_login)
    Button mLogin;

    @InjectView(R.id.btn_register)
    Button mRegister;

    @InjectView(R.id.btn_group_login)
    Button mThirdLogin;

    private final static String TAG = Login.class.getSimpleName();

    private LoginTask mLoginTask;

    private ThirdLoginTask mThirdLoginTask;

    /**
     * Token from the chooser's last OK result, read in onPostResume.
     */
    private String mThirdToken;

    /**
     * Set in onActivityResult and cleared in onPostResume, so the token login runs once for each
     * returned result.
     */
    private boolean mReturningWithResult = false;

    /**
     * Set true by a task's run when it rejoins the group; showActivity stores it as the
     * first-login flag only for REGISTER_IN_ANDUSTAR.
     */
    private boolean mFirstLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        // Must follow setContentView so the views exist to be found; init then relies on the bound
        // fields.
        ButterKnife.inject(this);
        setActionBarTitle(R.string.login);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest task of each kind is referenced, and the start methods cancel the
        // previous one before replacing it, so these two calls cover every task this activity
        // started.
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
        }
        if (mThirdLoginTask != null) {
            mThirdLoginTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is used; any other result leaves the flag false, so onPostResume does
        // nothing.
        if (resultCode == RESULT_OK) {
            mReturningWithResult = true;
            mThirdToken = data.getStringExtra("token");
            NLog.d(TAG, "--exchange Token received");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // the third-party login is started once the activity is resumed after the account chooser returned
        if (mReturningWithResult) {
            // A null or empty token is ignored inside thirdLogin.
            thirdLogin(mThirdToken);
        }
        // Cleared even when no result came, so a later resume does not repeat the login.
        mReturningWithResult = false;
    }

    private void startLoginTask(String userName, String pwd) {
        // A second tap cancels the running login before starting a new one; two quick taps leave
        // only the second task referenced.
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
        }
        mLoginTask = new LoginTask(this, R.string.logining, userName, pwd);
        mLoginTask.start();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's Done action submits; returning false leaves the event unconsumed, so
        // the editor still applies its default handling.
        switch (actionId) {

            case EditorInfo.IME_ACTION_DONE:
                login();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Maps the status to a screen: NOT_REGISTER_IN_ANDUSTAR opens profile editing,
     * REGISTER_IN_ANDUSTAR saves the first-login flag, sends the finish broadcast and opens the
     * feed, and BANNED shows a toast. Any other status does nothing.
     */
    private void showActivity(USER_STATUS user_status) {
        if (user_status == USER_STATUS.NOT_REGISTER_IN_ANDUSTAR) {
            UIUtils.startModifyProfileActivity(this);
        } else if (user_status == USER_STATUS.REGISTER_IN_ANDUSTAR) {
            PreferenceUtils.saveFirstLoginFlag(HighLifeApplication.getApp(), mFirstLogin);
            UIUtils.sendFinishActivityBroadcast(this);
            UIUtils.startFeedActivity(this);
        } else if (user_status == USER_STATUS.BANNED) {
            Toaster.showShort(this, R.string.banned);
        }
    }

    private void login() {
        String password = mPassword.getText().toString();
        String name = mName.getText().toString();
        // LoginUtils validates both inputs; when it rejects them, no task starts.
        if (LoginUtils.checkNameAndPassword(this, name, password)) {
            startLoginTask(name, password);
        }
    }

    private void thirdLogin(String thirdToken) {
        // A null or empty token starts no task.
        if (!TextUtils.isEmpty(thirdToken)) {
            startThirdLoginTask(thirdToken);
        }
    }

    private void startThirdLoginTask(String thirdToken) {
        if (mThirdLoginTask != null) {
            mThirdLoginTask.cancel(true);
        }
        mThirdLoginTask = new ThirdLoginTask(this, thirdToken);
        mThirdLoginTask.start();
    }

    private void init() {
        initThirdLogin();

        // Lets Done on the password keyboard submit through onEditorAction.
        mPassword.setOnEditorActionListener(this);

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        mRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIUtils.startWebBrowserActivity(Login.this,
                        "http://www.social-site.example/accounts/register/",
                        getString(R.string.register));
            }
        });
    }

    private void initThirdLogin() {
        // The third-party button is shown only when some activity can handle this action;
        // otherwise GONE removes it from the layout.
        Intent intent = new Intent("com.talderex.action.group.THIRDLOGIN");
        if (!Utils.isIntentAvailable(this, intent)) {
            mThirdLogin.setVisibility(View.GONE);
        } else {
            mThirdLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser's OK result comes back through onActivityResult, which stores
                    // the token for onPostResume.
                    UIUtils.startThirdLoginAccountChooserActivity(Login.this);
                }
            });
        }
    }

    /**
     * Name-and-password login. run returns the status that onSuccess routes on.
     */
    private class LoginTask extends ProgressDialogTask<USER_STATUS> {

        private String mUserName;
        private String mPassword;

        public LoginTask(FragmentActivity activity, int messageID, String userName, String password) {
            super(activity, messageID);
            mUserName = userName;
            mPassword = password;
        }

        @Override
        protected USER_STATUS run(UserProfile currentUser) throws Exception {

            // The session is kept for updateUserProfile further down, and group info is fetched
            // only after login.
            Session session = LoginUtils.login(mUserName, mPassword);
            Group g = ApiUtils.getGroupInfo();
            String role = g.memberRole;
            // The role is saved before the ban check, so it is stored even for a banned user.
            PreferenceUtils.saveGroupMemberRole(Login.this, role);

            // "1004": banned member
            if (TextUtils.equals(role, LoginUtils.MEMBER_STATUS_BAN_ROLE)) {
                // Returning early skips saving the member count, the profile update and the
                // rejoin.
                return USER_STATUS.BANNED;
            }

            PreferenceUtils.saveGroupMemberCount(HighLifeApplication.getApp(),
                    String.valueOf(g.memberCount));

            LoginUtils.updateUserProfile(session);
            USER_STATUS status = LoginUtils.getUserStatus();

            // "1000": not a member of the group
            if (TextUtils.equals(role, LoginUtils.MEMBER_STATUS_UNJOIN_ROLE)
                    && status == USER_STATUS.REGISTER_IN_ANDUSTAR) {
                // Rejoining needs both conditions: role 1000 with REGISTER_IN_ANDUSTAR joins the
                // group and marks a first login, while role 1000 with NOT_REGISTER_IN_ANDUSTAR
                // returns without joining.
                NLog.d(TAG,
                        "member role is unjoin, and user staus is REGISTER_IN_ANDUSTAR, so rejoin the group");
                ApiUtils.joinGroup();
                mFirstLogin = true;
            }
            return status;
        }

        @Override
        protected void onSuccess(USER_STATUS result) throws Exception {
            super.onSuccess(result);
            NLog.d(TAG, "login status " + result);
            // Routing happens after the base class handles the success.
            showActivity(result);
        }
    }

    /**
     * Same sequence as LoginTask, but it authenticates with the chooser token, shows a loading
     * message and records a statistics event before routing.
     */
    private class ThirdLoginTask extends ProgressDialogTask<USER_STATUS> {

        private String mThirdToken;

        public ThirdLoginTask(FragmentActivity activity, String thirdToken) {
            super(activity, Login.this.getString(R.string.loading));
            mThirdToken = thirdToken;
        }

        @Override
        protected USER_STATUS run(UserProfile currentUser) throws Exception {

            // Takes the activity along with the token, unlike the name-and-password login.
            Session session = LoginUtils.thirdLogin(Login.this, mThirdToken);
            Group g = ApiUtils.getGroupInfo();
            String role = g.memberRole;
            PreferenceUtils.saveGroupMemberRole(Login.this, role);

            // "1004": banned member
            if (TextUtils.equals(role, LoginUtils.MEMBER_STATUS_BAN_ROLE)) {
                // Banned users stop here before the count, profile and rejoin steps, as in
                // LoginTask.
                return USER_STATUS.BANNED;
            }

            PreferenceUtils.saveGroupMemberCount(HighLifeApplication.getApp(),
                    String.valueOf(g.memberCount));

            LoginUtils.updateUserProfile(session);
            USER_STATUS status = LoginUtils.getUserStatus();

            // "1000": not a member of the group
            if (TextUtils.equals(role, LoginUtils.MEMBER_STATUS_UNJOIN_ROLE)
                    && status == USER_STATUS.REGISTER_IN_ANDUSTAR) {
                NLog.d(TAG,
                        "member role is unjoin, and user staus is REGISTER_IN_ANDUSTAR, so rejoin the group");
                // Same rejoin rule as LoginTask, which also sets the first-login flag read by
                // showActivity.
                ApiUtils.joinGroup();
                mFirstLogin = true;
            }
            return status;
        }

        @Override
        protected void onSuccess(USER_STATUS result) throws Exception {
            super.onSuccess(result);
            NLog.d(TAG, "login status " + result);
            // Recorded before showActivity, so it happens for every returned status, BANNED
            // included.
            StatUtils.onLoginUseGroup(Login.this);
            showActivity(result);
        }
    }
}

/*
 * Plays sign-in from the app's launch: the login form with its local and server refusals, group
 * account sign-in through another app, and the first-login profile form with birthday and avatar.
 * It also covers the registration links, log out, and a session the server no longer accepts.
 * Screens are crossed with click, which taps and returns the activity AppRunner.follow settles on.
 * Activities started for a result in other apps are answered by the test through
 * lastStartedForResult and AppRunner.returnResult. setUp keeps the server in mServer so tests can
 * stop or reset it, and gives AccountChooser a token for group sign-in.
 */
package com.talderex.highlife.ui;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talderex.highlife.AppRunner;
import com.talderex.highlife.R;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.ui.browser.BrowserActivity;
import com.talderex.highlife.ui.common.ClipImage;
import com.talderex.highlife.ui.feed.Feed;
import com.talderex.highlife.ui.welcome.Login;
import com.talderex.highlife.ui.welcome.ModifyProfile;
import com.talderex.highlife.ui.welcome.Welcome;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.stub.server.StubServer;
import com.talderex.stub.signin.AccountChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** The sign-in jobs, each from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Kept from setUp so a test can stop or reset the same server the app talks to.
     */
    private StubServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = AppRunner.server();
        mApp = RuntimeEnvironment.getApplication();
        // This is the default token that AccountChooser hands out; groupAccountLoginReachesFeed
        // changes it to test a refusal.
        AccountChooser.token = "tp-lena-7f3a";
    }

    @Test
    public void unjoinedUserLogsInJoinsAndReachesFeed() throws Exception {
        assertEquals(Feed.class, logIn(openLogin(), "paul", "paul-pass").getClass());
        // Role and count are the values stored in preferences by the login, while memberRole is
        // read afterwards through ApiUtils.getGroupInfo, so the two role strings differ.
        assertEquals("1000", PreferenceUtils.getGroupMemberRole(mApp));
        assertEquals("5", PreferenceUtils.getGroupMemberCount(mApp));
        assertTrue(PreferenceUtils.getFirstLoginFlag(mApp));
        assertEquals("1001", ApiUtils.getGroupInfo().memberRole);
    }

    @Test
    public void refusedLoginsStayOnLoginWithTheirText() throws Exception {
        Login login = openLogin();
        // No app answers the group sign-in action here.
        assertEquals(View.GONE, login.findViewById(R.id.btn_group_login).getVisibility());
        // The first three refusals leave no session, as the assertNull after them shows; wrong
        // password and banned account follow.
        expectToast(login, "", "pw", R.string.error_email);
        expectToast(login, "lena@example", "pw", R.string.error_email_format);
        expectToast(login, "lena", "", R.string.error_password);
        assertNull(ApiUtils.getSession());
        expectToast(login, "lena", "wrong", R.string.error_user);
        expectToast(login, "rick", "rick-pass", R.string.banned);
        // A banned login still stores its member role in preferences.
        assertEquals("1004", PreferenceUtils.getGroupMemberRole(mApp));
        // With the server stopped, even the right password gets error_no_net and leaves no current
        // user.
        mServer.stop();
        expectToast(login, "lena", "lena-pass", R.string.error_no_net);
        assertNull(MiscUtils.getCurrentUser());
    }

    @Test
    public void groupAccountLoginReachesFeed() throws Exception {
        // Registers AccountChooser for the group THIRDLOGIN action in the package manager, so a
        // group sign-in app resolves and the button is offered.
        ComponentName chooser = new ComponentName("com.talderex.stub.signin",
                AccountChooser.class.getName());
        IntentFilter filter = new IntentFilter("com.talderex.action.group.THIRDLOGIN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        Login login = openLogin();

        AccountChooser.token = "";
        // With the token cleared, the chooser's result keeps Login on top and makes no session;
        // once the token is restored, the same button reaches Feed as the account's user.
        assertEquals(login, chooseAccount(login));
        assertNull(ApiUtils.getSession());
        AccountChooser.token = "tp-lena-7f3a";
        assertEquals(Feed.class, chooseAccount(login).getClass());
        assertEquals("Lena Park", MiscUtils.getCurrentUser().name);
    }

    @Test
    public void newUserCompletesProfileAndReachesFeed() throws Exception {
        ModifyProfile form = (ModifyProfile) logIn(openLogin(), "nina", "nina-pass");
        form.findViewById(R.id.btn_confirm).performClick();
        // Confirming the still-empty form is refused first, with gender_birthday_not_empty.
        assertToast(R.string.gender_birthday_not_empty);

        setText(form, R.id.et_name, "Nina B.");
        ((RadioGroup) form.findViewById(R.id.et_gender)).check(R.id.radio_button_female);
        form.findViewById(R.id.tv_birthday).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A date in next year is refused by the picker at once with error_can_not_after_today,
        // before any button is pressed.
        picker.getDatePicker().updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        assertToast(R.string.error_can_not_after_today);
        // DatePicker months count from 0, so (1990, 2, 5) is shown as 1990-03-05.
        picker.getDatePicker().updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals("1990-03-05", text(form, R.id.tv_birthday));
        // ch_secret is tapped once, which ends as showBirthday false in the stored user.
        form.findViewById(R.id.ch_secret).performClick();
        setText(form, R.id.et_bio, "Walks the dog at dawn.");

        assertEquals(Feed.class, click(form, R.id.btn_confirm).getClass());
        UserProfile me = MiscUtils.getCurrentUser();
        assertEquals("Nina B./female/1990-03-05/false/Walks the dog at dawn.", me.name + "/"
                + me.gender + "/" + me.birthday + "/" + me.showBirthday + "/" + me.description);
        assertTrue(PreferenceUtils.getFirstLoginFlag(mApp));
        assertEquals("1001", ApiUtils.getGroupInfo().memberRole);
    }

    @Test
    public void pickedAndCroppedPictureIsShownAndUploaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaProvider under the media store authority before the form opens, so the
        // camera flow finds a provider answering call.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ModifyProfile form = (ModifyProfile) logIn(openLogin(), "nina", "nina-pass");
        ImageView avatar = (ImageView) form.findViewById(R.id.iv_avatar);

        // The album hands back a picture too small, then a big one; the system cropper crops it.
        Intent album = pickPhoto(form, 1);
        AppRunner.returnResult(form, album, RESULT_OK,
                new Intent().setData(picture(new File(mApp.getCacheDir(), "small.jpg"), 60)));
        assertToast(R.string.error_avatar_too_small);
        AppRunner.returnResult(form, album, RESULT_OK,
                new Intent().setData(picture(new File(mApp.getCacheDir(), "big.jpg"), 640)));
        Intent crop = lastStartedForResult(form);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The 480 px crop is written to that output file and returned with null data, so the
        // avatar's bitmap must be 480 wide.
        picture(output(crop), 480);
        AppRunner.returnResult(form, crop, RESULT_OK, null);
        Bitmap cropped = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(480, cropped.getWidth());

        // The camera writes its shot to the given file; no app crops, so ClipImage does.
        Intent camera = pickPhoto(form, 0);
        picture(output(camera), 800);
        shadowOf(mApp).checkActivities(true);
        ClipImage clip = (ClipImage) AppRunner.returnResult(form, camera, RESULT_OK, null);
        clip.findViewById(R.id.iv_menu_0).performClick();
        AppRunner.idle();
        // ClipImage's own result code and intent are handed to the form, which must then show a
        // bitmap other than the cropped one.
        AppRunner.returnResult(form, clip.getIntent(), shadowOf(clip).getResultCode(),
                shadowOf(clip).getResultIntent());
        assertNotSame(cropped, ((BitmapDrawable) avatar.getDrawable()).getBitmap());

        ((RadioGroup) form.findViewById(R.id.et_gender)).check(R.id.radio_button_male);
        // The birthday text is set directly, in the displayed yyyy-MM-dd form, this time without
        // the picker.
        setText(form, R.id.tv_birthday, "1991-07-20");
        assertEquals(Feed.class, click(form, R.id.btn_confirm).getClass());
        assertNotNull(MiscUtils.getCurrentUser().avatar);
    }

    @Test
    public void registerButtonsOpenTheRegistrationPage() throws Exception {
        Activity welcome = AppRunner.launch();
        assertRegisterPage(click(welcome, R.id.btn_register));
        // Both the welcome screen's and the login screen's register buttons must reach the
        // register page.
        assertRegisterPage(click(click(welcome, R.id.btn_login), R.id.btn_register));
    }

    @Test
    public void logOutFromSettingReturnsToWelcome() throws Exception {
        AppRunner.signIn("lena");
        Activity feed = AppRunner.launch();
        Activity profile = click(feed, R.id.iv_back);
        Activity setting = click(profile, R.id.iv_menu_0);
        setting.findViewById(R.id.btn_setting_logout).performClick();
        // Confirming the logout dialog must finish all three screens and land on Welcome. It must
        // also clear the user and session, with the unregister action as the first broadcast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();

        assertEquals(Welcome.class, AppRunner.follow(setting).getClass());
        assertTrue(feed.isFinishing() && profile.isFinishing() && setting.isFinishing());
        assertNull(MiscUtils.getCurrentUser());
        assertNull(ApiUtils.getSession());
        assertEquals("com.talderex.artery.action.UNREGISTER_APP",
                shadowOf(mApp).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void sessionRefusedByServerLogsOut() throws Exception {
        AppRunner.signIn("lena");
        // reset() runs after sign-in, so the stored session is refused; launch must then end on
        // Welcome with error_relogin and no current user.
        mServer.reset();

        assertEquals(Welcome.class, AppRunner.launch().getClass());
        assertToast(R.string.error_relogin);
        assertNull(MiscUtils.getCurrentUser());
    }

    // ---- the steps a person takes, and the host's part

    private Login openLogin() throws Exception {
        // With no one signed in, launch lands on Welcome, whose login button opens Login.
        return (Login) click(AppRunner.launch(), R.id.btn_login);
    }

    private static Activity logIn(Login login, String name, String password) throws Exception {
        setText(login, R.id.et_name, name);
        setText(login, R.id.et_password, password);
        // Returns wherever the app settles: Feed, ModifyProfile, or Login itself when the login is
        // refused.
        return click(login, R.id.btn_login);
    }

    private void expectToast(Login login, String name, String password, int text)
            throws Exception {
        // A refusal leaves the same Login instance on top and shows the given toast.
        assertEquals(login, logIn(login, name, password));
        assertToast(text);
    }

    private void assertToast(int text) {
        assertEquals(mApp.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** Taps a view and lets the app run on; returns the screen it settles on. */
    private static Activity click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return AppRunner.follow(screen);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps the group sign-in button; the host runs the app that answers and returns its result. */
    private Activity chooseAccount(Login login) throws Exception {
        login.findViewById(R.id.btn_group_login).performClick();
        Intent started = lastStartedForResult(login);
        // The started intent is resolved through the package manager to the chooser the test
        // registered, then started as an explicit intent.
        ActivityInfo answer = mApp.getPackageManager().resolveActivity(started, 0).activityInfo;
        Activity chooser = AppRunner.start(
                new Intent(started).setClassName(answer.packageName, answer.name));
        // The chooser's result code and data are passed back to Login as its activity result.
        return AppRunner.returnResult(login, started, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
    }

    /** Taps the avatar and an item of the pick_photo list; returns the intent it started. */
    private static Intent pickPhoto(ModifyProfile form, int item) throws Exception {
        form.findViewById(R.id.iv_avatar).performClick();
        AppRunner.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // item is used both as the clicked position and to pick the child view from the dialog's
        // list.
        list.performItemClick(list.getChildAt(item), item, item);
        return lastStartedForResult(form);
    }

    /** The latest activity started for a result: follow leaves other apps' to the test. */
    private static Intent lastStartedForResult(Activity screen) {
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    private static File output(Intent intent) {
        // Reads the file path from the EXTRA_OUTPUT Uri the app put on a camera or crop intent.
        return new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    /** Writes a square JPEG, as a camera, gallery or cropper would. */
    private static Uri picture(File file, int size) throws Exception {
        // Parents are created because output paths come from the app and may not exist yet.
        file.getParentFile().mkdirs();
        // A new BufferedImage of size by size pixels is written as JPEG; only its dimensions
        // matter to the checks.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }

    /** The host's media store as far as the camera needs it: a scanned file keeps its Uri. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Answers any call with the given path as a file Uri under EXTRA_STREAM, whatever the
            // method name.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * The remaining overrides are inert: no rows, no type, and nothing inserted, deleted or
         * updated.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] c, String w, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String w, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
    }

    private void assertRegisterPage(Activity page) {
        assertEquals(BrowserActivity.class, page.getClass());
        // The page must be a BrowserActivity titled with the register string, with a loaded URL
        // ending in /accounts/register/; it is finished before the caller's next route.
        assertEquals(mApp.getString(R.string.register), text(page, R.id.tv_title));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.wv_browser)).getLastLoadedUrl()
                .endsWith("/accounts/register/"));
        page.finish();
    }
}

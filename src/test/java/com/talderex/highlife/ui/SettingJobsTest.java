/*
 * Walks the settings screens reached from Feed through MyProfile and checks each choice's effect
 * beyond the screen. That covers the group page and its link, notification boxes that persist and
 * filter pushes, clearing location and image cache, and the version check with its market offer.
 * Every test starts signed in through setUp, and openProfile and openSetting make the real taps,
 * so each screen is the one the app started. Waits are bounded loops of up to 100 AppRunner.idle
 * rounds, ended by a toast or a dismissed dialog, followed by a firm assert.
 */
package com.talderex.highlife.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talderex.highlife.AppRunner;
import com.talderex.highlife.R;
import com.talderex.highlife.controller.ArteryController;
import com.talderex.highlife.model.ArteryStatus;
import com.talderex.highlife.model.GeoUser;
import com.talderex.highlife.ui.browser.BrowserActivity;
import com.talderex.highlife.ui.feed.Feed;
import com.talderex.highlife.ui.profile.MyProfile;
import com.talderex.highlife.ui.setting.GroupInfo;
import com.talderex.highlife.ui.setting.Setting;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.stub.push.StubPush;
import com.talderex.stub.server.StubServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The settings and group jobs, each from the app's start: Feed → MyProfile → Setting.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    /**
     * Every test here starts from a signed-in session, and none goes through the login screen.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.server();
        AppRunner.signIn("lena");
    }

    @Test
    public void groupInfoShowsTheGroupAndItsLinkOpensTheBrowser() throws Exception {
        Setting setting = openSetting();
        setting.findViewById(R.id.tv_setting_about_group).performClick();
        Activity info = AppRunner.follow(setting);

        assertEquals(GroupInfo.class, info.getClass());
        List<String> texts = AppRunner.visibleTexts(info);
        // texts is passed as the message, so a failure prints everything that is visible.
        assertTrue(texts.toString(), texts.contains("5 members"));
        assertTrue(texts.contains("Owner: Mira Owens"));
        assertTrue(texts.contains("Created on 2013-04-02"));
        TextView desc = (TextView) info.findViewById(R.id.group_desc);
        Spanned text = (Spanned) desc.getText();
        assertTrue(text.toString().startsWith("Neighbours who walk"));
        // The first ClickableSpan in the description is clicked directly, as a tap on the link
        // would be; it must open BrowserActivity loading the group's URL.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(desc);
        Activity browser = AppRunner.follow(info);
        assertEquals(BrowserActivity.class, browser.getClass());
        assertEquals("http://www.example.com/bay-walkers",
                shadowOf((WebView) browser.findViewById(R.id.wv_browser))
                        .getLastLoadedUrl());
    }

    @Test
    public void notificationChoicesAreKeptAfterLeavingAndDecideThePushes() throws Exception {
        // The push receiver is started before any screen opens and is stopped only after the
        // awaited notification has arrived.
        StubPush push = StubPush.start(RuntimeEnvironment.getApplication());
        Activity profile = openProfile();
        Setting setting = openSetting(profile);
        // boxes lists comment, quote comment, doumail and like: all four start checked, and after
        // tapping doumail and like the reopened screen reads [true, true, false, false].
        assertEquals("[true, true, true, true]", boxes(setting));
        ((CheckBox) setting.findViewById(R.id.cb_notification_doumail)).performClick();
        ((CheckBox) setting.findViewById(R.id.cb_notification_topic_like)).performClick();
        setting.findViewById(R.id.iv_back).performClick();
        assertTrue(setting.isFinishing());
        // AppRunner.close ends the first Setting, so the reopened one is a new instance that reads
        // the stored choices, as assertNotSame confirms.
        AppRunner.close(setting);

        Setting again = openSetting(profile);
        assertNotSame(setting, again);
        assertEquals("[true, true, false, false]", boxes(again));
        // After a restart the stored choices are read by a new controller.
        ArteryStatus status = new ArteryController(RuntimeEnvironment.getApplication())
                .getArteryStatus();
        assertTrue(status.notificationTopicComment && status.notificationTopicQuoteComment);
        assertFalse(status.notificationDoumail || status.notificationTopicLike);

        // The server now pushes no like to Lena, but still her comments.
        ShadowNotificationManager bar = shadowOf((NotificationManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The like is sent first; ten idle rounds with no notification show it was dropped,
        // because until cannot wait for something that must not come.
        AppRunner.as("yuki").put("topics/5001/like");
        for (int i = 0; i < 10; i++) {
            AppRunner.idle();
        }
        assertEquals(0, bar.size());
        // The comment is awaited with until, and the first notification's text must begin with the
        // commenter's line.
        AppRunner.as("omar").post("topics/5001/comments", "content", "See you there");
        AppRunner.until(() -> bar.size() > 0);
        push.stop();
        assertTrue(shadowOf(bar.getAllNotifications().get(0)).getContentText().toString()
                .startsWith("Omar Haddad commented on"));
    }

    @Test
    public void clearLocationHidesMeFromNeighbours() throws Exception {
        Setting setting = openSetting();
        setting.findViewById(R.id.tv_setting_free_location).performClick();
        awaitToast(setting.getString(R.string.location_has_been_cleared_success));

        AppRunner.signIn("omar");
        // Another user asks for neighbours; the list must be non-empty so the loop really checks
        // that the signed-in user's name is absent.
        List<GeoUser> others = ApiUtils.getNeighbours(-122.27, 37.87, 0, 20).users;
        assertFalse(others.isEmpty());
        for (GeoUser u : others) {
            assertFalse("Lena Park".equals(u.name));
        }
    }

    @Test
    public void clearImageCacheRemovesCachedAndTempFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both files are created beforehand and createNewFile must return true, so neither existed
        // before, and their absence afterwards can only come from the clear.
        File cached = ImageLoader.getInstance().getDiscCache().get("http://127.0.0.1/a.jpg");
        File temp = new File(MyFileUtils.getTempImageUri(RuntimeEnvironment.getApplication()).getPath());
        for (File f : new File[]{cached, temp}) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        Setting setting = openSetting();
        setting.findViewById(R.id.tv_setting_free_cookies).performClick();
        awaitToast(setting.getString(R.string.cache_has_been_cleared_success));

        assertFalse(cached.exists());
        assertFalse(temp.exists());
    }

    @Test
    public void newerVersionOffersTheMarket() throws Exception {
        // versionAnswer sets the body of the version check; with this answer, the dialog's
        // positive button must start a market intent for the app's package.
        StubServer.versionAnswer = "{\"r\":0,\"version_max\":202}";
        Setting setting = checkVersion();

        updateDialog(setting).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        Intent market = shadowOf(setting).getNextStartedActivity();
        assertEquals("market://details?id=com.talderex.highlife", market.getDataString());
    }

    @Test
    public void sameVersionIsTheLatest() throws Exception {
        // With the default version answer, the check ends in the version_is_latest toast with no
        // dialog left showing.
        Setting setting = checkVersion();
        awaitToast(setting.getString(R.string.setting_version_is_latest));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void versionLowOffersTheMarketOrSaysNoneIsThere() throws Exception {
        StubServer.versionAnswer = "{\"r\":1,\"err\":\"version_low\"}";
        // checkActivities(true) makes starting an intent that no activity resolves fail, so the
        // market offer cannot open and update_version_error is expected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Setting setting = checkVersion();

        updateDialog(setting).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(setting.getString(R.string.update_version_error));
    }

    /** From the start to Feed, then MyProfile through Feed's action bar entry. */
    private static Activity openProfile() throws Exception {
        Activity feed = AppRunner.launch();
        assertEquals(Feed.class, feed.getClass());
        // Asserting each class on the way makes a wrong tap fail here rather than later in the
        // calling test.
        feed.findViewById(R.id.iv_back).performClick();
        Activity profile = AppRunner.follow(feed);
        assertEquals(MyProfile.class, profile.getClass());
        return profile;
    }

    /** MyProfile's action bar entry opens Setting. */
    private static Setting openSetting(Activity profile) throws Exception {
        profile.findViewById(R.id.iv_menu_0).performClick();
        return (Setting) AppRunner.follow(profile);
    }

    private static Setting openSetting() throws Exception {
        return openSetting(openProfile());
    }

    private static AlertDialog updateDialog(Activity setting) {
        // After checkVersion, the update dialog is the latest dialog; it must be showing, with the
        // version_update message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(setting.getString(R.string.version_update), shadowOf(dialog).getMessage());
        return dialog;
    }

    /** Taps "check for updates" and waits until its progress dialog is gone. */
    private static Setting checkVersion() throws Exception {
        Setting setting = openSetting();
        setting.findViewById(R.id.tv_setting_check_update).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Idles for at most 100 rounds while the progress dialog shows; a check that never ends
        // then fails in the caller's asserts.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            AppRunner.idle();
        }
        return setting;
    }

    private static void awaitToast(String text) throws Exception {
        // Polls the latest toast for up to 100 idle rounds, then asserts it, so a wrong or missing
        // toast fails with both texts shown.
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppRunner.idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static String boxes(Activity setting) {
        // This fixed order of ids sets the positions in the string that tests compare against.
        int[] ids = {R.id.cb_notification_topic_comment, R.id.cb_notification_topic_comment_quote,
                R.id.cb_notification_doumail, R.id.cb_notification_topic_like};
        boolean[] checked = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            checked[i] = ((CheckBox) setting.findViewById(ids[i])).isChecked();
        }
        return Arrays.toString(checked);
    }
}

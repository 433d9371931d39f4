/*
 * Drives the signed-in user's own profile screens from launch through MyProfile, EditMyProfile,
 * PhotoGallery, ImageBrowserActivity and ClipImage. Each outcome is checked both on screen and by
 * asking the server through ApiUtils. Most tests build their album with upload, sign in, then
 * reach a screen with the myProfile, editProfile and gallery helpers, which chain taps from Feed
 * and take the next started activity. Picture choosing is played by pickFromAlbum, which answers
 * the album pick and, when it is started, the system crop with JPEG files in the cache directory.
 * Waits use until on a condition, or a fixed number of AppRunner.idle rounds where the check is
 * that nothing changes.
 */
package com.talderex.highlife.ui;

import static com.talderex.highlife.AppRunner.as;
import static com.talderex.highlife.AppRunner.until;
import static com.talderex.highlife.ui.MemberJobsTest.grid;
import static com.talderex.highlife.ui.MemberJobsTest.jpeg;
import static com.talderex.highlife.ui.MemberJobsTest.next;
import static com.talderex.highlife.ui.MemberJobsTest.shows;
import static com.talderex.highlife.ui.MemberJobsTest.str;
import static com.talderex.highlife.ui.MemberJobsTest.tap;
import static com.talderex.highlife.ui.MemberJobsTest.tapRow;
import static com.talderex.highlife.ui.MemberJobsTest.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.talderex.highlife.AppRunner;
import com.talderex.highlife.R;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.ui.ImageBrowser.ImageBrowserActivity;
import com.talderex.highlife.ui.ImageBrowser.ImageBrowserFragmentAdapter;
import com.talderex.highlife.ui.common.ClipImage;
import com.talderex.highlife.ui.gallery.PhotoGallery;
import com.talderex.highlife.ui.profile.EditMyProfile;
import com.talderex.highlife.ui.profile.MyProfile;
import com.talderex.highlife.ui.profile.MyProfileFragment;
import com.talderex.highlife.ui.setting.Setting;
import com.talderex.highlife.ui.topic.TopicActivity;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import natalya.io.FileCache;

/**
 * My own member jobs from the app's start: my profile and topics, editing it, and my
 * album (upload, delete, make a photo my avatar). The host's camera roll and cropper are played
 * here; its external storage is mounted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MyProfileJobsTest {

    /**
     * Each test gets AppRunner.server first; external storage is then reported as mounted for the
     * photo and avatar flows that write picture files.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.server();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void myProfileShowsHeaderStripAndSettingsAndRefreshesMe() throws Exception {
        upload("lena", 1);
        AppRunner.signIn("lena");
        // The description is changed on the server after sign-in, so seeing it on screen and in
        // MiscUtils.getCurrentUser proves MyProfile refreshed the current user rather than keeping
        // what sign-in stored.
        as("lena").postMultipart("users/100003/profile", "avatar", null, "description", "Ran the bay");
        MyProfile profile = myProfile();
        until(() -> shows(profile, "Ran the bay"));
        assertEquals("Ran the bay", MiscUtils.getCurrentUser().description);
        assertTrue(shows(profile, "Lena Park"));
        // One uploaded photo gives a strip count of 2: the photo, plus the add cell that the
        // add-cell test taps at position 1.
        assertEquals(2, grid(profile).getAdapter().getCount());
        // On MyProfile, iv_menu_0 is the settings entry, so next() must return a Setting.
        tap(profile, R.id.iv_menu_0);
        assertTrue(next() instanceof Setting);
    }

    @Test
    public void aFailedPhotoFetchKeepsTheStripAndItsFile() throws Exception {
        upload("lena", 1);
        AppRunner.signIn("lena");
        MyProfile profile = myProfile();
        until(() -> grid(profile).getAdapter().getCount() == 2);
        // Starting and at once stopping the server at the default port leaves nothing to answer,
        // so the second MyProfile's fetches fail.
        StubServer.start(StubServer.DEFAULT_PORT).stop();
        MyProfile again = (MyProfile) AppRunner.start(new Intent(profile, MyProfile.class));
        // A fixed ten idle rounds are used rather than until, because the check is that the
        // failure changes nothing, and there is no condition to wait for.
        for (int i = 0; i < 10; i++) {
            AppRunner.idle();
        }
        // The strip still counts 2, and the one photo file from the first visit is still listed by
        // MyFileUtils.
        assertEquals(2, grid(again).getAdapter().getCount());
        assertEquals(1, MyFileUtils.getPhotos(again).size());
    }

    @Test
    public void myCreatedAndRepliedTopicsAreCachedPagedAndOpen() throws Exception {
        AppRunner.signIn("omar");
        MyProfile profile = myProfile();
        until(() -> shows(profile, "Best coffee near the lake?"));
        // The created topics show first; the replied button swaps them for the replied ones, so
        // the created title must disappear.
        tap(profile, R.id.btn_my_replyed_topic);
        until(() -> shows(profile, "Saturday hike on the ridge trail"));
        assertFalse(shows(profile, "Best coffee near the lake?"));
        // The replied list is also written to FileCache under the key my_replyed_topic.
        assertTrue(FileCache.getString(RuntimeEnvironment.getApplication(), "my_replyed_topic")
                .contains("Saturday hike"));

        MyProfileFragment topics = (MyProfileFragment) profile.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_topics);
        // Calling startRefreshTask(true) on the topics fragment must end in the no_more toast,
        // with mData still holding its one topic.
        topics.startRefreshTask(true);
        until(() -> str(R.string.no_more).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, topics.mData.size());
        // tapRow is retried by until until it reports a hit on the row, and the tap must open
        // TopicActivity.
        until(() -> tapRow(profile, "Saturday hike on the ridge trail"));
        assertTrue(next() instanceof TopicActivity);
    }

    @Test
    public void noCreatedTopicShowsItsEmptyText() throws Exception {
        AppRunner.signIn("yuki");
        MyProfile profile = myProfile();
        // A user with no created topic sees the empty_created_topic text in place of the list.
        until(() -> shows(profile, str(R.string.empty_created_topic)));
    }

    @Test
    public void editMyProfileUpdatesServerAndStoredUserThenOneRenameAMonth() throws Exception {
        AppRunner.signIn("lena");
        MyProfile profile = myProfile();
        EditMyProfile edit = editProfile(profile);
        // The avatar tap opens the choice dialog that pickFromAlbum answers; a 300 px picture
        // passes the size check.
        tap(edit, R.id.iv_edit_avatar);
        pickFromAlbum(edit, 300);
        ((EditText) edit.findViewById(R.id.et_edit_name)).setText("Lena P.");
        ((EditText) edit.findViewById(R.id.et_edit_desc)).setText("Runs at dawn");
        // Tapping the show-birthday toggle once flips it, so the stored user ends with
        // showBirthday false.
        tap(edit, R.id.iv_edit_show_birthday);
        // iv_menu_0 saves the edit, and the editor finishing marks the save as done.
        tap(edit, R.id.iv_menu_0);
        until(edit::isFinishing);
        UserProfile me = MiscUtils.getCurrentUser();
        // Name, description and flag are joined into one string so that a single assert reports
        // all three.
        assertEquals("Lena P. Runs at dawn false", me.name + " " + me.description + " " + me.showBirthday);
        // The new name must reach the server too, and the new avatar URL must serve a non-empty
        // image.
        assertEquals("Lena P.", ApiUtils.getUserProfile("100003").name);
        assertTrue(me.avatar != null && fetch(me.avatar).length > 0);

        // A second rename right after the first is refused with the once-a-month toast, and the
        // editor stays open.
        EditMyProfile again = editProfile(profile);
        ((EditText) again.findViewById(R.id.et_edit_name)).setText("Lena Again");
        tap(again, R.id.iv_menu_0);
        until(() -> str(R.string.error_user_has_only_chance_to_change_name_within_a_month)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void tooLongNameIsRefused() throws Exception {
        AppRunner.signIn("lena");
        EditMyProfile edit = editProfile(myProfile());
        ((EditText) edit.findViewById(R.id.et_edit_name)).setText("Lena Park of the Bay Area");
        tap(edit, R.id.iv_menu_0);
        until(() -> str(R.string.error_name_too_long).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Lena Park", ApiUtils.getUserProfile("100003").name);
    }

    @Test
    public void tooSmallAvatarIsRefused() throws Exception {
        AppRunner.signIn("lena");
        EditMyProfile edit = editProfile(myProfile());
        tap(edit, R.id.iv_edit_avatar);
        pickFromAlbum(edit, 60);
        // The refusal toast for a 60 px picture is asserted as soon as pickFromAlbum returns, with
        // no further idle.
        assertEquals(str(R.string.error_avatar_too_small), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSmallPictureIsCutByTheAppsOwnCropper() throws Exception {
        AppRunner.signIn("lena");
        EditMyProfile edit = editProfile(myProfile());
        tap(edit, R.id.iv_edit_avatar);
        // Item 1 of the avatar dialog is the album choice, as in pickFromAlbum; here the pick is
        // answered by hand so that the crop can be made unresolvable first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRunner.idle();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "small.jpg");
        Files.write(picture.toPath(), jpeg(200, 0xff3366cc));
        // No app crops: the app's own cropper, whose window is 300 px at least, takes it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ClipImage clip = (ClipImage) AppRunner.returnResult(edit, pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Saving in ClipImage with the 200 px picture must still finish that screen.
        tap(clip, R.id.iv_menu_0);
        until(clip::isFinishing);
    }

    @Test
    public void uploadFromTheStripsAddCellShowsFirst() throws Exception {
        upload("lena", 1);
        AppRunner.signIn("lena");
        MyProfile profile = myProfile();
        // With one photo, position 1 is the add cell; after the upload, the strip's first cell
        // must be the first photo in the server's list.
        grid(profile).performItemClick(null, 1, 1);
        pickFromAlbum(profile, 300);
        until(() -> ApiUtils.getPhotos("100003").size() == 2);
        until(() -> grid(profile).getAdapter().getCount() == 3);
        assertEquals(ApiUtils.getPhotos("100003").get(0).id, ((Photo) grid(profile).getAdapter().getItem(0)).id);
    }

    @Test
    public void uploadFromTheGalleryShowsFirstUntilTheAlbumIsFull() throws Exception {
        // Eleven photos leave room for one: the gallery then counts 12, and the next add tap is
        // refused with out_of_size, asserted with no idle in between.
        upload("lena", 11);
        AppRunner.signIn("lena");
        PhotoGallery gallery = gallery(myProfile());
        tap(gallery, R.id.iv_menu_0);
        pickFromAlbum(gallery, 300);
        until(() -> grid(gallery).getAdapter().getCount() == 12);
        assertEquals(ApiUtils.getPhotos("100003").get(0).id, ((Photo) grid(gallery).getAdapter().getItem(0)).id);
        tap(gallery, R.id.iv_menu_0);
        assertEquals(str(R.string.error_photo_number_out_of_size), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheGalleryDuringAnUploadUploadsItOnce() throws Exception {
        upload("lena", 4);
        AppRunner.signIn("lena");
        PhotoGallery gallery = gallery(myProfile());
        // A busy server: the upload still runs when she leaves the gallery and comes back.
        synchronized (StubServer.start(StubServer.DEFAULT_PORT)) {
            tap(gallery, R.id.iv_menu_0);
            pickFromAlbum(gallery, 300);
            AppRunner.returnResult(gallery, new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Activity.RESULT_CANCELED, null);
        }
        // Once the monitor is released the upload completes; 4 + 1 = 5 in both grid and server
        // shows it was sent once, where a repeat would give 6.
        until(() -> grid(gallery).getAdapter().getCount() == 5);
        assertEquals(5, ApiUtils.getPhotos("100003").size());
    }

    @Test
    public void uploadToAnAlbumFilledMeanwhileIsRefused() throws Exception {
        upload("lena", 11);
        AppRunner.signIn("lena");
        PhotoGallery gallery = gallery(myProfile());
        // This extra upload fills the album on the server after the gallery loaded 11, so the
        // gallery still allows the add tap; the refusal comes back from the upload, and the grid
        // stays at 11.
        upload("lena", 1);
        tap(gallery, R.id.iv_menu_0);
        pickFromAlbum(gallery, 300);
        until(() -> str(R.string.error_photo_number_out_of_size).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, grid(gallery).getAdapter().getCount());
    }

    @Test
    public void deleteDropsThePhotoEverywhereAndShowsTheNextWhichTheMenuActsOn() throws Exception {
        // Trace with four uploads: images[0..3] are in upload order, and the avatar assert below
        // needs photos[2] to hold images[1], so the server lists them newest first.
        List<byte[]> images = upload("lena", 4);
        AppRunner.signIn("lena");
        MyProfile profile = myProfile();
        PhotoGallery gallery = gallery(profile);
        List<Photo> photos = ApiUtils.getPhotos("100003");
        // Tapping gallery position 1 opens the browser on photos[1].
        grid(gallery).performItemClick(null, 1, 1);
        ImageBrowserActivity browser = (ImageBrowserActivity) next();
        shadowOf(browser).clickMenuItem(R.id.delete_photo);
        until(() -> grid(gallery).getAdapter().getCount() == 3);
        // After the delete, the strip's second cell is photos[2], and the browser stays open.
        assertEquals(photos.get(2).id, ((Photo) grid(profile).getAdapter().getItem(1)).id);
        assertEquals(3, ApiUtils.getPhotos("100003").size());
        AppRunner.idle();
        // The pager now shows photos[2]'s URL, and the menu actions that follow apply to it.
        assertEquals(photos.get(2).url, shownUrl(browser));

        shadowOf(browser).clickMenuItem(R.id.set_photo_as_avatar);
        until(() -> str(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // The avatar bytes equal images[1], the image behind photos[2], so set-as-avatar used the
        // photo now shown.
        assertArrayEquals(images.get(1), fetch(MiscUtils.getCurrentUser().avatar));
        shadowOf(browser).clickMenuItem(R.id.delete_photo);
        until(() -> grid(gallery).getAdapter().getCount() == 2);
        List<Photo> left = ApiUtils.getPhotos("100003");
        // Two deletes leave photos[0] and photos[3], in that order in the server's list.
        assertEquals(photos.get(0).id + photos.get(3).id, left.get(0).id + left.get(1).id);
    }

    @Test
    public void deletingTheLastPhotoClosesTheBrowser() throws Exception {
        upload("lena", 1);
        AppRunner.signIn("lena");
        MyProfile profile = myProfile();
        // With one photo, position 0 is that photo; deleting it leaves nothing to show, so the
        // browser must finish and the strip must show no_photo.
        grid(profile).performItemClick(null, 0, 0);
        ImageBrowserActivity browser = (ImageBrowserActivity) next();
        shadowOf(browser).clickMenuItem(R.id.delete_photo);
        until(browser::isFinishing);
        assertTrue(ApiUtils.getPhotos("100003").isEmpty());
        assertTrue(shows(profile, str(R.string.no_photo)));
    }

    @Test
    public void myPhotoBecomesMyAvatarUnlessTooLarge() throws Exception {
        List<byte[]> images = upload("lena", 2);
        // A third upload of 6 << 20 = 6,291,456 zero bytes is the newest, so the strip holds it at
        // position 0 and images[1], images[0] at positions 1 and 2.
        as("lena").postMultipart("users/100003/photos", "image",
                new java.io.ByteArrayInputStream(new byte[6 << 20]));
        AppRunner.signIn("lena");
        MyProfile profile = myProfile();
        // Position 2 is the oldest upload, images[0]; it must become the avatar both for the
        // current user and on the server.
        grid(profile).performItemClick(null, 2, 2);
        ImageBrowserActivity browser = (ImageBrowserActivity) next();
        shadowOf(browser).clickMenuItem(R.id.set_photo_as_avatar);
        until(() -> str(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(images.get(0), fetch(MiscUtils.getCurrentUser().avatar));
        assertArrayEquals(images.get(0), fetch(ApiUtils.getUserProfile("100003").avatar));

        grid(profile).performItemClick(null, 0, 0);
        // Position 0 is the 6 MiB upload, which set-as-avatar refuses with error_avatar_too_large.
        shadowOf((Activity) next()).clickMenuItem(R.id.set_photo_as_avatar);
        until(() -> str(R.string.error_avatar_too_large).equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers

    /** From Feed, the action bar's profile item. */
    static MyProfile myProfile() throws Exception {
        // For a signed-in user, launch lands on Feed; iv_back there opens MyProfile, which gets
        // ten idle rounds to load before it is returned.
        Activity feed = AppRunner.launch();
        tap(feed, R.id.iv_back);
        MyProfile profile = (MyProfile) next();
        for (int i = 0; i < 10; i++) {
            AppRunner.idle();
        }
        return profile;
    }

    static EditMyProfile editProfile(MyProfile profile) throws Exception {
        // Tapping the name on MyProfile opens EditMyProfile.
        tap(profile, R.id.tv_name);
        return (EditMyProfile) next();
    }

    /** The strip's "more" cell, with four photos or more. */
    static PhotoGallery gallery(MyProfile profile) throws Exception {
        // A count of 5 means four photos plus the more cell at position 4, so callers must have
        // uploaded at least four photos.
        until(() -> grid(profile).getAdapter().getCount() == 5);
        grid(profile).performItemClick(null, 4, 4);
        PhotoGallery gallery = (PhotoGallery) next();
        AppRunner.idle();
        return gallery;
    }

    static String shownUrl(ImageBrowserActivity browser) {
        ViewPager pager = (ViewPager) browser.findViewById(R.id.image_pager);
        // Reads the URL at the pager's current page from the adapter's mImageUrls, which is the
        // image the browser shows now.
        return ((ImageBrowserFragmentAdapter) pager.getAdapter()).mImageUrls.get(pager.getCurrentItem());
    }

    static byte[] fetch(String url) throws Exception {
        // Reads the whole response body, so tests can compare served bytes with uploaded ones.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Picks "Choose from album" in the app's dialog, then plays the album (a size px picture) and,
     * when the app asks for it, the cropper (a 480 px crop written where the app said).
     */
    static void pickFromAlbum(Activity screen, int size) throws Exception {
        // An idle round comes first so that the dialog opened by the caller's tap is the latest
        // alert dialog when it is read.
        AppRunner.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRunner.idle();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The pick must target the external images store, which the test then answers with a JPEG
        // of size px.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Files.write(picture.toPath(), jpeg(size, 0xff3366cc));
        AppRunner.returnResult(screen, pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        // When the next started activity is not the system crop, or there is none, the helper is
        // done after the pick.
        if (crop == null || !"com.android.camera.action.CROP".equals(crop.intent.getAction())) {
            return;
        }
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 480 px crop is written to the EXTRA_OUTPUT path the app chose, and that Uri is handed
        // back as the result data.
        Files.write(new File(out.getPath()).toPath(), jpeg(480, 0xff996633));
        AppRunner.returnResult(screen, crop.intent, Activity.RESULT_OK, new Intent().setData(out));
    }
}

/*
 * Robolectric tests that drive the app as the signed-in member lena through the neighbours tab,
 * other members' profiles, mail, report and block, and photo browsing, checking what the screens
 * show against the stub server's data. Helpers near the end seed server state through other
 * members' sessions, set the shadow location manager, launch the Feed, and stand in for taps. Each
 * new screen is started from the last intent the app fired, sent through a parcel first, and most
 * reads are wrapped in until() because loading is asynchronous. A test sets location and server
 * data before neighbours() launches the Feed, and calls next() once for each screen the app
 * starts.
 */
package com.talderex.highlife.ui;

import static com.talderex.highlife.AppRunner.as;
import static com.talderex.highlife.AppRunner.nextIntent;
import static com.talderex.highlife.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talderex.highlife.AppRunner;
import com.talderex.highlife.R;
import com.talderex.highlife.api.HighLifeApi;
import com.talderex.highlife.model.GeoUser;
import com.talderex.highlife.model.WrappedNeighbours;
import com.talderex.highlife.ui.ImageBrowser.ImageBrowserActivity;
import com.talderex.highlife.ui.browser.BrowserActivity;
import com.talderex.highlife.ui.feed.Feed;
import com.talderex.highlife.ui.feed.neighbour.NeighboursTimeLine;
import com.talderex.highlife.ui.gallery.PhotoGallery;
import com.talderex.highlife.ui.mail.MailActivity;
import com.talderex.highlife.ui.profile.ShownProfile;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Member jobs from the app's start (lena signed in, Feed): neighbours nearby, a
 * member's profile, what can be done from it, and looking at photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MemberJobsTest {
    /** Lena's seeded spot, the device's last known location. */
    static final double LAT = 37.7599, LON = -122.4148;
    /**
     * The stub server that all sessions talk to; the report test reads back what it recorded.
     */
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        // Fetched before every test so each test can inspect that test's server.
        mServer = AppRunner.server();
    }

    @Test
    public void neighboursListMeFirstThenTheNearestAndPullUpForMore() throws Exception {
        // Omar moves 0.0005° north of lena, about 55.6 m at roughly 111 km per degree, which the
        // list shows as 55m. Paul's location is deleted so he is left out of the first page.
        at("omar", LAT + 0.0005, LON);
        as("paul").delete("location");
        NeighboursTimeLine list = neighbours(true, true);
        List<String> texts = AppRunner.visibleTexts(list.getActivity());
        // Lena's name is the text just before her bio, which places her own row, with her bio,
        // first in the list.
        assertEquals("Lena Park", texts.get(texts.indexOf("Trail runner, dog person.") - 1));
        assertTrue(texts.indexOf("Lena Park") < texts.indexOf("Omar Haddad"));
        assertTrue(texts.contains("0m | 刚刚") && texts.contains("55m | 刚刚"));
        assertTrue(texts.contains("1.72km | 刚刚"));
        assertEquals("[Lena Park, Omar Haddad, Mira Owens, Yuki Sato, Tomas Reyes]", names(list));

        // Paul reports a spot in another city, far from lena, so he can only come in when the next
        // page loads.
        at("paul", 37.3382, -121.8863);
        pullUp(list);
        assertTrue(names(list).endsWith(", Paul Novak]"));
        // A second pull-up finds nothing new: the list stays at six rows and the no-more toast
        // appears.
        pullUp(list);
        assertEquals(6, list.mData.size());
        assertEquals(str(R.string.no_more_neighbours), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationOffToastsAndListsOnlyMe() throws Exception {
        // With both providers off, the fragment toasts a request to turn on network location and
        // still lists lena.
        NeighboursTimeLine list = neighbours(false, true);
        assertEquals(str(R.string.open_network_location), ShadowToast.getTextOfLatestToast());
        assertEquals("[Lena Park]", names(list));
    }

    @Test
    public void noFixListsOnlyMe() throws Exception {
        // Providers are on but no last fix is set, so lena is still listed alone and shown at 0m.
        NeighboursTimeLine list = neighbours(true, false);
        assertEquals("[Lena Park]", names(list));
        assertTrue(AppRunner.visibleTexts(list.getActivity()).contains("0m | 刚刚"));
    }

    @Test
    public void noOneNearbyToasts() throws Exception {
        AppRunner.signIn("lena");
        // Lena blocks these five member ids before the Feed opens, so the server returns no other
        // neighbour and the toast fires on the first load.
        for (String id : new String[] {"100001", "100002", "100004", "100005", "100006"}) {
            ApiUtils.blockUser(id);
        }
        NeighboursTimeLine list = neighbours(true, true);
        assertEquals("[Lena Park]", names(list));
        assertEquals(str(R.string.no_more_neighbours), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileFromNeighbourRowShowsTheMemberAndPhotos() throws Exception {
        upload("omar", 1);
        // 30 years ago tomorrow: 29 until that birthday comes.
        as("omar").postMultipart("users/100004/profile", "avatar", null, "birthday",
                LocalDate.now().minusYears(30).plusDays(1).toString());
        ShownProfile profile = omar();
        List<String> texts = AppRunner.visibleTexts(profile);
        // The profile text begins with sex and the age of 29 that follows from the birthday posted
        // above.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Male, 29岁, ")));
        assertTrue(texts.contains("55m | 刚刚") && texts.contains("Coffee first."));
        // The grid holds one cell more than the photos shown: one uploaded photo gives a count of
        // 2.
        assertEquals(1, grid(profile).getAdapter().getCount() - 1);
        // The send-mail button is visible on another member's profile; the next test shows it
        // hidden on lena's own.
        assertTrue(profile.findViewById(R.id.bt_shown_profile_send_mail).isShown());
    }

    @Test
    public void profilesOfTopicAndCommentAuthorsLoadFromTheServer() throws Exception {
        Feed feed = (Feed) neighbours(true, true).getActivity();
        // Opens the topics tab; the topic row, and later the author names, are tapped inside
        // until() because they appear only after the server answers.
        tap(feed, R.id.tv_tab_topics);
        until(() -> tapRow(feed, "Saturday hike on the ridge trail"));
        Activity topic = next();
        until(() -> click(topic, "Lena Park"));
        ShownProfile me = (ShownProfile) next();
        // The age is worked out from the birthday of 1990-02-28, as Period.getYears gives whole
        // years; for example, on 2020-02-27 it would be 29.
        until(() -> shows(me, "Female, "
                + Period.between(LocalDate.of(1990, 2, 28), LocalDate.now()).getYears() + "岁, 双鱼座"));
        assertFalse(me.findViewById(R.id.bt_shown_profile_send_mail).isShown());

        until(() -> click(topic, "Omar Haddad"));
        ShownProfile omar = (ShownProfile) next();
        until(() -> shows(omar, "Coffee first."));
        assertTrue(shows(omar, "17.60km | 刚刚"));
    }

    @Test
    public void profileFromMailOfSomeoneWithoutProfileShowsPlaceholder() throws Exception {
        // Nina sends a mail first, so the inbox lena opens has a row from her.
        as("nina").post("mail", "receiver_id", "100003", "content", "Hello from Nina");
        Feed feed = (Feed) neighbours(true, true).getActivity();
        tap(feed, R.id.iv_menu_0);
        Activity inbox = next();
        until(() -> tapRow(inbox, "Nina Berg"));
        MailActivity mail = (MailActivity) next();
        shadowOf(mail).clickMenuItem(R.id.menu_info);
        ShownProfile nina = (ShownProfile) next();
        // A fixed number of idle passes, not until(), because the asserts below check that no
        // toast came and that the grid stayed empty. Waiting for a condition could stop before
        // late work runs.
        for (int i = 0; i < 10; i++) {
            AppRunner.idle();
        }
        assertTrue(shows(nina, "Nina Berg") && shows(nina, str(R.string.not_andustar_user)));
        assertNull(ShadowToast.getTextOfLatestToast());
        // A member without a profile gets the placeholder text and an empty grid, with no extra
        // cell.
        assertEquals(0, grid(nina).getAdapter().getCount());
    }

    @Test
    public void fromAProfileOpenWebProfileSendMailReportAndBlock() throws Exception {
        ShownProfile profile = omar();
        // The web profile link starts BrowserActivity; its extra_data URL ends with Omar's people
        // path.
        tap(profile, R.id.tv_into_douban_profile);
        Intent web = nextIntent();
        assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("extra_data").endsWith("/people/100004/"));
        tap(profile, R.id.bt_shown_profile_send_mail);
        Activity mail = next();
        assertTrue(mail instanceof MailActivity && shows(mail, "Omar Haddad"));

        // Menu item 0 opens the report dialog; its list view exists only once the dialog has built
        // its items, so the positive button is pressed after that.
        shadowOf(profile).clickMenuItem(0);
        until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> str(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));
        // The server's recorded report names the user kind, Omar's id and reason 1.
        assertTrue(mServer.reports().contains("\"kind\":\"user\",\"target\":\"100004\",\"reason_id\":\"1\""));

        shadowOf(profile).clickMenuItem(1);
        until(() -> str(R.string.block_complete).equals(ShadowToast.getTextOfLatestToast()));
        // After the block, the API's neighbour list, called with longitude before latitude as its
        // parameters run, no longer includes Omar.
        for (GeoUser user : ApiUtils.getNeighbours(LON, LAT, 0, 20).users) {
            assertFalse(user.id.equals("100004"));
        }
    }

    @Test
    public void photoCellAndMoreOpenTheBrowserAtThatPhoto() throws Exception {
        upload("omar", 5);
        upload("lena", 4);
        ShownProfile profile = omar();
        // Cell 1 opens the image browser at page 1. getBooleanExtra defaults to true here, so
        // assertFalse shows that extra_FLAG was sent and set to false.
        grid(profile).performItemClick(null, 1, 1);
        ImageBrowserActivity browser = (ImageBrowserActivity) next();
        assertEquals(1, ((ViewPager) browser.findViewById(R.id.image_pager)).getCurrentItem());
        assertFalse(browser.getIntent().getBooleanExtra("extra_FLAG", true));

        // With five photos, tapping position 4 opens the full gallery instead of the browser.
        grid(profile).performItemClick(null, 4, 4);
        PhotoGallery gallery = (PhotoGallery) next();
        assertTrue(shows(gallery, "Omar Haddad" + str(R.string.gallery_title)));
        // The gallery fills in from the server until all five of Omar's photos are shown.
        until(() -> grid(gallery).getAdapter().getCount() == 5);
        // Her own gallery, opened meanwhile, does not make his photos hers.
        MyProfileJobsTest.gallery(MyProfileJobsTest.myProfile());
        grid(gallery).performItemClick(null, 3, 3);
        browser = (ImageBrowserActivity) next();
        assertEquals(3, ((ViewPager) browser.findViewById(R.id.image_pager)).getCurrentItem());
        assertFalse(browser.getIntent().getBooleanExtra("extra_FLAG", true));
    }

    // ---- the host's part and the user's hands

    /** A member's phone reports where it is (the server records it). */
    static void at(String name, double lat, double lon) throws Exception {
        // Sends a neighbours query from that member's session carrying the position.
        as(name).get("neighbours", "lat", String.valueOf(lat), "lon", String.valueOf(lon));
    }

    /** A member adds count photos from elsewhere; returns their bytes, oldest first. */
    static List<byte[]> upload(String name, int count) throws Exception {
        HighLifeApi api = as(name);
        List<byte[]> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each photo gets its own colour: multiplication binds before the shift, so i=1 gives
            // 40<<8, a green channel of 40. While 40*i stays under 256, that is for up to seven
            // photos, the value stays in the green byte.
            images.add(jpeg(120, 40 * i << 8));
            // The photo path uses the session's own user id, so photos land on the member whose
            // session made the request.
            api.postMultipart("users/" + api.getSession().userId + "/photos", "image",
                    new ByteArrayInputStream(images.get(i)));
        }
        return images;
    }

    /** A one-colour JPEG picture, size px square. */
    static byte[] jpeg(int size, int rgb) throws Exception {
        // Fills the whole square with one colour and encodes it as a JPEG in memory.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, size, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Location on or off, a last fix at lena's spot or none; lena opens the neighbours tab. */
    static NeighboursTimeLine neighbours(boolean on, boolean fix) throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Both network and GPS are switched together, so "off" leaves the app no provider to fall
        // back on.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // The fix is put on the network provider only, at lena's spot, before launch, so the
        // fragment can read it on first load.
        if (fix) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(LAT);
            location.setLongitude(LON);
            shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        }
        // Sign-in must come before launch so the Feed opens as lena.
        AppRunner.signIn("lena");
        Feed feed = (Feed) AppRunner.launch();
        tap(feed, R.id.tv_tab_neighbours);
        NeighboursTimeLine list = (NeighboursTimeLine) feed.getSupportFragmentManager()
                .findFragmentById(R.id.feed_neighbours);
        // Returns only after the first load has finished, so callers can read mData straight away.
        settle(list);
        return list;
    }

    /** Omar is 55 m north of lena; she opens his profile from the neighbours list. */
    static ShownProfile omar() throws Exception {
        at("omar", LAT + 0.0005, LON);
        NeighboursTimeLine list = neighbours(true, true);
        until(() -> tapRow(list.getActivity(), "Omar Haddad"));
        ShownProfile profile = (ShownProfile) next();
        // Waits for the photo grid to fill or for the no-photo text, so callers get a profile that
        // has finished loading whether or not Omar has photos.
        until(() -> grid(profile).getAdapter().getCount() > 0 || shows(profile, str(R.string.no_photo)));
        return profile;
    }

    static void pullUp(NeighboursTimeLine list) throws Exception {
        // true asks for the next page, as the first test's pull-ups show new rows added at the
        // end.
        list.startRefreshTask(true);
        settle(list);
    }

    static void settle(final NeighboursTimeLine list) throws Exception {
        // A few idle passes let queued work start before the wait on the task fields.
        for (int i = 0; i < 5; i++) {
            AppRunner.idle();
        }
        // Done once both task fields are null again, meaning no initial or refresh load is still
        // held.
        until(() -> list.mSafeInitTask == null && list.mSafeRefreshTask == null);
    }

    static String names(NeighboursTimeLine list) {
        List<String> names = new ArrayList<>();
        // Reads the names from the fragment's data, not the views, so rows scrolled off screen
        // still count.
        for (WrappedNeighbours row : list.mData) {
            names.add(row.name);
        }
        return names.toString();
    }

    static AdapterView<?> grid(Activity screen) {
        return (AdapterView<?>) screen.findViewById(R.id.grid_photo);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static boolean shows(Activity screen, String text) {
        return AppRunner.visibleTexts(screen).contains(text);
    }


    /**
     * The screen the app started last, created as the host would: its extras come through a
     * parcel, so the new screen holds copies, not the caller's objects.
     */
    static Activity next() throws Exception {
        // Writing and reading back through a parcel gives the new screen copies of the extras. The
        // data position must be reset to 0 before the read, and the parcel is recycled once the
        // intent is rebuilt.
        Parcel parcel = Parcel.obtain();
        nextIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent carried = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Set so that extras of the app's own Parcelable classes can be unmarshalled from the
        // rebuilt intent.
        carried.setExtrasClassLoader(MemberJobsTest.class.getClassLoader());
        Activity screen = AppRunner.start(carried);
        AppRunner.idle();
        return screen;
    }

    static void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        AppRunner.idle();
    }

    /** Taps the shown view with this text; false when none is shown yet. */
    static boolean click(Activity screen, String text) {
        // Only a shown view can match, so a hidden or not yet rendered name returns false and
        // until() tries again.
        View view = find(screen.getWindow().getDecorView(), text);
        return view != null && view.performClick();
    }

    /** Taps the list row that shows this text; false when none is shown yet. */
    static boolean tapRow(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        // Climbs from the matching text until its parent is a list; that ancestor is the row.
        // Reaching the root without a list returns false.
        while (view != null && !(view.getParent() instanceof AbsListView)) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        if (view == null) {
            return false;
        }
        AbsListView list = (AbsListView) view.getParent();
        // The row's position and item id are passed so the list's item listener gets the same
        // values a real tap would give.
        int position = list.getPositionForView(view);
        return list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    private static View find(View view, String text) {
        // A hidden view hides its whole subtree, so the search skips it.
        if (!view.isShown()) {
            return null;
        }
        // Needs an exact match of the full text; a view that holds only part of it does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so the first shown match on screen wins when the text
            // repeats.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Drives the app through AppRunner as a user would, then checks both the screens and the server's
 * data. The static helpers form the shared path: feed() signs in, launches and waits for the first
 * page, and open() taps a row and returns the loaded TopicActivity. next() starts whatever
 * activity the last action asked for, while pick() and giveBack() deliver activity results
 * explicitly through AppRunner.returnResult. Waits are written as until() conditions on the app's
 * own fields and views. The tests build on three topics present at start, with ids 5001, 5002 and
 * 5003.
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
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderex.highlife.AppRunner;
import com.talderex.highlife.R;
import com.talderex.highlife.api.HighLifeApi;
import com.talderex.highlife.model.WrappedTopic;
import com.talderex.highlife.ui.feed.Feed;
import com.talderex.highlife.ui.feed.topic.TopicsTimeLine;
import com.talderex.highlife.ui.topic.ImageAdjustment;
import com.talderex.highlife.ui.topic.NewTopic;
import com.talderex.highlife.ui.topic.TopicActivity;
import com.talderex.highlife.ui.topic.TopicFragment;
import com.talderex.highlife.ui.welcome.Splash;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.model.group.Topic;
import com.talderex.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Topic jobs (feed, topic pages, new topic, edit, like, lock, delete) from the app's start against
 * the server stand-in; helpers for both.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {
    /**
     * This is the title of topic 5001, which the tests open, edit and comment on. It is older than
     * every topic the tests post, so once 20 newer topics exist it shows only after older rows
     * load.
     */
    static final String HIKE = "Saturday hike on the ridge trail";

    @Before
    public void setUp() throws Exception {
        // Called before every test, ahead of any sign-in or launch.
        AppRunner.server();
    }


    /**
     * Starts the activity for the intent the app asked for last and runs AppRunner.idle() before
     * returning it. Callers cast the result, so a wrong screen fails at the cast.
     */
    static Activity next() throws Exception {
        Activity screen = AppRunner.start(nextIntent());
        AppRunner.idle();
        return screen;
    }

    /** The topic as the server holds it now, or null. */
    static Topic server(String id) throws Exception {
        // Scans a single getGroupTopics(0, 99) result. A topic missing from it reads as null, just
        // like a deleted one, which is what the delete tests rely on.
        return ApiUtils.getGroupTopics(0, 99).topics.stream().filter(t -> t.id.equals(id))
                .findFirst().orElse(null);
    }

    static String toast() {
        // Only the newest toast is read, so checks compare against whatever was shown last, not
        // every toast since a step.
        return ShadowToast.getTextOfLatestToast();
    }

    static PullToRefreshListView pullView(Fragment fragment) {
        return (PullToRefreshListView) fragment.getView().findViewById(R.id.list);
    }

    /** A finger drags the list down (or up) and lets go. */
    static void pull(Fragment fragment, boolean down) throws Exception {
        PullToRefreshListView view = pullView(fragment);
        // The drag starts at the view's centre and moves 60 px per step: downwards for down,
        // upwards otherwise.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, step = down ? 60 : -60;
        long t = SystemClock.uptimeMillis();
        // Sends twelve events 10 ms apart: DOWN at i = 0, MOVE for i = 1 to 10, UP at i = 11.
        // Math.min caps the offset at ten steps, so UP lands where the last MOVE did, 600 px from
        // the start.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action,
                    x, y + Math.min(i, 10) * step, 0));
        }
        AppRunner.idle();
    }

    static TopicsTimeLine timeLine(FragmentActivity feed) {
        // The topic list is a child of the fragment at R.id.feed_topics, so it is found through
        // that fragment's child manager. The cast fails if another fragment sits at
        // R.id.layout_topic_main.
        return (TopicsTimeLine) feed.getSupportFragmentManager().findFragmentById(R.id.feed_topics)
                .getChildFragmentManager().findFragmentById(R.id.layout_topic_main);
    }

    static WrappedTopic row(Feed feed, int index) {
        // Indexes mData in display order, where the tests find the newest topic at 0.
        return timeLine(feed).mData.get(index);
    }

    /** Signs name in, launches the app to Feed and waits for its first page. */
    static Feed feed(String name) throws Exception {
        AppRunner.signIn(name);
        Feed feed = (Feed) AppRunner.launch();
        // Feed counts as ready once the list's mSafeInitTask is null again, the same signal
        // loaded() uses for a topic page.
        until(() -> timeLine(feed).mSafeInitTask == null);
        return feed;
    }

    static boolean shows(Activity screen, String text) {
        return AppRunner.visibleTexts(screen).contains(text);
    }

    /** Taps the feed's row titled title and returns the topic once it has loaded. */
    static TopicActivity open(Feed feed, String title) throws Exception {
        ListView list = pullView(timeLine(feed)).getRefreshableView();
        // Every row whose title matches is clicked, not just the first. The position adds the
        // header count because ListView positions include header views, while mData does not.
        for (int i = 0; i < timeLine(feed).mData.size(); i++) {
            if (row(feed, i).topic.title.equals(title)) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
            }
        }
        return loaded((TopicActivity) next());
    }

    static TopicActivity loaded(TopicActivity topic) throws Exception {
        // Also stops waiting when the screen is finishing, so a topic that can't load comes back
        // closed instead of waiting on a fragment that never finishes. goneTopicClosesItsScreen
        // depends on this.
        until(() -> topic.isFinishing() || fragment(topic).mSafeInitTask == null);
        return topic;
    }

    static TopicFragment fragment(FragmentActivity topic) {
        // Looked up by the tag "TopicFragment", so callers fail if the screen holds no fragment
        // under that tag.
        return (TopicFragment) topic.getSupportFragmentManager().findFragmentByTag("TopicFragment");
    }

    /** The comments on the page shown. */
    static List<String> comments(FragmentActivity topic) {
        // Keeps the order of the page shown, so index 0 is that page's first comment.
        return fragment(topic).mData.stream().map(c -> c.text).collect(Collectors.toList());
    }

    /** The options menu as the host builds it when it opens. */
    static Menu menu(Activity screen) {
        // A PopupMenu supplies an empty Menu tied to the screen, without opening any menu UI.
        // Running onCreateOptionsMenu and then onPrepareOptionsMenu gives the items with the
        // visibility the screen sets for the current user and topic.
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The titles of the items shown. */
    static String shown(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items add nothing, and each visible title ends with "|". So visible Like,
            // Edit and Delete give "Like|Edit|Delete|", and no visible item gives "".
            titles.append(menu.getItem(i).isVisible() ? menu.getItem(i).getTitle() + "|" : "");
        }
        return titles.toString();
    }

    static void choose(Activity screen, int id) {
        // A new menu is built on every call, so visibility reflects the screen's state right now.
        // Choosing a hidden item fails at the assert and never reaches the screen.
        MenuItem item = menu(screen).findItem(id);
        assertTrue(item.isVisible());
        screen.onOptionsItemSelected(item);
    }

    /** Taps the action bar's right item (send, reply, done). */
    static void tapAction(Activity screen) {
        screen.findViewById(R.id.iv_menu_0).performClick();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void post(NewTopic newTopic, String title, String content) {
        // Both fields are set before the tap, so the screen's checks see exactly these two values.
        // An empty string clears text left from an earlier try.
        type(newTopic, R.id.et_new_topic_title, title);
        type(newTopic, R.id.et_new_topic_content, content);
        tapAction(newTopic);
    }

    /** Calls the body's script bridge as topic.html does. */
    static Object page(Activity topic, String method, Object... args) throws Exception {
        // The bridge is the object the WebView registered under the name "highlife", reached
        // through the Robolectric shadow.
        Object bridge = shadowOf((WebView) topic.findViewById(R.id.content))
                .getJavascriptInterface("highlife");
        // The method is looked up with no parameters when args is empty and with a single String
        // parameter otherwise, so page() serves only those two shapes of bridge method.
        Method m = bridge.getClass().getMethod(method,
                args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        // Lets the call go through even when the bridge's class isn't public.
        m.setAccessible(true);
        return m.invoke(bridge, args);
    }

    /** The album app's part: picks a JPEG it holds for the request. */
    static void pick(Activity screen, String name, int width) throws Exception {
        Intent request = nextIntent();
        // Fails unless the last intent started was a pick request, which proves the tap asked for
        // a picture.
        assertEquals(Intent.ACTION_PICK, request.getAction());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Writes a black JPEG of width x 300 into the cache directory, overwriting any file of
        // that name; the 400 and 500 widths give the two picks different images.
        ImageIO.write(new BufferedImage(width, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Answers the exact request intent the screen sent, with RESULT_OK and the file's Uri as
        // data.
        AppRunner.returnResult(screen, request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** The screen's result goes back to the one that asked for it. */
    static void giveBack(Activity from, Activity to) throws Exception {
        // Uses from's own launching intent as the request, with from's stored result code and
        // data, so to receives what from set before finishing.
        AppRunner.returnResult(to, from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
    }

    // ---- 1. browse the feed

    @Test
    public void feedShowsRowsPullsOlderAndLatest() throws Exception {
        // Topics are posted through an API client for omar, while the app itself runs as lena.
        HighLifeApi omar = as("omar");
        // Twenty-two posts plus the three starting topics make 25, more than the first page of 20
        // holds.
        for (int i = 0; i < 22; i++) {
            omar.post("topics", "title", "Walk " + i, "content", "Route " + i);
        }
        Feed feed = feed("lena");
        assertEquals(20, timeLine(feed).mData.size());
        // The newest post, Walk 21, heads the first page together with its content and author
        // name.
        assertTrue(shows(feed, "Walk 21") && shows(feed, "Route 21") && shows(feed, "Omar Haddad"));

        // Pulled up: the page from 20, less the row that a new topic pushed down to it.
        omar.post("topics", "title", "Fresh walk", "content", "Now");
        // After the extra post the server holds 26 topics. The page from 20 has six, and the first
        // of them was row 19 before, so the list grows to 20 + 5 = 25. Several drags are made, and
        // the wait is on the row count, not on any single drag.
        for (int i = 0; i < 6; i++) {
            pull(timeLine(feed), false);
        }
        until(() -> timeLine(feed).mData.size() == 25);
        // With every topic loaded, the oldest rows appear, including HIKE with its date and reply
        // count.
        assertTrue(shows(feed, HIKE) && shows(feed, "2013-09-05 3回应") && shows(feed, "Lena Park")
                && shows(feed, "Meeting at the trailhead at 9. About 12 km, bring water and a jacket."));

        // Back at the top, so the downward drag acts as a refresh from the start of the list.
        pullView(timeLine(feed)).getRefreshableView().setSelection(0);
        AppRunner.idle();
        pull(timeLine(feed), true);
        until(() -> row(feed, 0).topic.title.equals("Fresh walk"));
        // The refresh replaces the 25 rows with one first page of 20, now headed by the latest
        // post.
        assertEquals(20, timeLine(feed).mData.size());
    }

    @Test
    public void feedStartsFromCacheAndShowsEmptyView() throws Exception {
        // The first run leaves the three starting topics in the feed before they are deleted on
        // the server.
        feed("lena");
        HighLifeApi tomas = as("tomas");
        for (String id : new String[] {"5001", "5002", "5003"}) {
            tomas.delete("topics/" + id);
        }
        // The second launch still shows three rows although the server now has none, so they come
        // from what the app kept.
        Feed feed = (Feed) AppRunner.launch();
        until(() -> timeLine(feed).mSafeInitTask == null);
        assertEquals(3, timeLine(feed).mData.size());
        // Only the refresh reaches the server, which returns nothing, so the empty view appears.
        pull(timeLine(feed), true);
        until(() -> timeLine(feed).getView().findViewById(R.id.tv_empty).isShown());
    }

    // ---- 2. open a topic

    @Test
    public void topicShowsHeaderBodyAndComments() throws Exception {
        TopicActivity topic = open(feed("lena"), HIKE);
        assertTrue(shows(topic, HIKE) && shows(topic, "Lena Park") && shows(topic, "2013-09-05"));
        assertTrue(shows(topic, "Parking fills up by 8:30, come early."));
        assertTrue(shows(topic, "Count me in. Is parking easy ... --Omar Haddad"));
        WebView body = (WebView) topic.findViewById(R.id.content);
        // The body is a bundled HTML page; its content and font size are read back through page()
        // below.
        assertEquals("file:///android_asset/topic.html", shadowOf(body).getLastLoadedUrl());
        assertEquals("<p>Meeting at the trailhead at 9. About 12 km, bring water and a jacket.</p>",
                page(topic, "getContent"));
        // The German locale writes decimals with a comma. Expecting "16.000000px" checks that the
        // size keeps a dot whatever the default locale, and finally restores the locale for later
        // tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("16.000000px", page(topic, "getFontSize"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void goneTopicClosesItsScreen() throws Exception {
        Feed feed = feed("lena");
        // The topic is deleted after the feed already lists it, so its row is still there to tap.
        as("tomas").delete("topics/5002");
        TopicActivity topic = open(feed, "Best coffee near the lake?");
        // loaded() returns as soon as the screen finishes, so the closed screen and its toast can
        // be checked here.
        assertTrue(topic.isFinishing());
        assertEquals(topic.getString(R.string.error_topic_not_found), toast());
    }

    // ---- 3. comment pages

    @Test
    public void footBarPullAndMenuMoveBetweenPages() throws Exception {
        HighLifeApi yuki = as("yuki");
        // Forty-two replies plus the topic's three comments make 45. At 20 per page that gives
        // pages of 20, 20 and 5, hence "1 / 3".
        for (int i = 0; i < 42; i++) {
            yuki.post("topics/5001/comments", "content", "Reply " + i);
        }
        TopicActivity topic = open(feed("omar"), HIKE);
        View index = topic.findViewById(R.id.page_index);
        View bar = topic.findViewById(R.id.footBar);
        assertTrue(shows(topic, "1 / 3"));
        assertEquals(20, comments(topic).size());

        // Tapping the page index swaps it for the foot bar with forward, back and the seek bar.
        index.performClick();
        until(() -> bar.isShown() && !index.isShown());
        topic.findViewById(R.id.p_forward).performClick();
        // Page 2 starts at comment 20, and after the three original comments that is Reply 17.
        until(() -> comments(topic).get(0).equals("Reply 17") && shows(topic, "2 / 3"));
        SeekBar seekBar = (SeekBar) topic.findViewById(R.id.seekbar);
        // Setting the progress only updates the label; the page loads when tracking stops, which
        // the listener call below triggers.
        seekBar.setProgress(27);
        assertTrue(shows(topic, "Page 3"));
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Page 3 holds the last 45 - 40 = 5 comments.
        until(() -> comments(topic).size() == 5 && shows(topic, "3 / 3"));
        topic.findViewById(R.id.p_back).performClick();
        until(() -> comments(topic).get(0).equals("Reply 17"));

        // Back first hides the foot bar and restores the index rather than closing the screen.
        topic.onBackPressed();
        until(() -> !bar.isShown() && index.isShown());
        assertFalse(topic.isFinishing());

        // Dragging down from page 2 goes back to page 1. Dragging up then moves forward, at most
        // eight times, until "2 / 3" shows.
        pull(fragment(topic), true);
        until(() -> comments(topic).get(0).equals("Count me in. Is parking easy there?"));
        for (int i = 0; i < 8 && !shows(topic, "2 / 3"); i++) {
            pull(fragment(topic), false);
        }
        until(() -> comments(topic).get(0).equals("Reply 17"));

        // Showing only the author's comments leaves one comment and hides the page index. Choosing
        // all comments returns to page 1 of 3.
        choose(topic, R.id.menu_op_comment);
        until(() -> comments(topic).size() == 1 && !index.isShown());
        assertEquals("Good to know, thanks!", comments(topic).get(0));
        choose(topic, R.id.menu_all_comment);
        until(() -> comments(topic).size() == 20 && shows(topic, "1 / 3"));
    }

    // ---- 4. post a new topic

    @Test
    public void newTopicWithPictureIsPostedAndFeedRefreshes() throws Exception {
        // External storage is reported as mounted before the picture steps run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Feed feed = feed("lena");
        feed.findViewById(R.id.iv_send_new_topic).performClick();
        NewTopic newTopic = (NewTopic) next();
        View picture = newTopic.findViewById(R.id.iv_new_topic_hidden_icon);

        // Picked, deleted on the adjustment screen, picked again, turned and replaced.
        newTopic.findViewById(R.id.iv_new_topic_get_photo_from_gallery).performClick();
        // The first pick makes the hidden thumbnail visible, and tapping it opens ImageAdjustment.
        pick(newTopic, "a.jpg", 400);
        assertTrue(picture.isShown());
        picture.performClick();
        ImageAdjustment adjustment = (ImageAdjustment) next();
        // Delete takes effect on NewTopic only when its result is handed back, after which the
        // thumbnail is hidden again.
        adjustment.findViewById(R.id.btn_delete_photo).performClick();
        giveBack(adjustment, newTopic);
        assertFalse(picture.isShown());
        newTopic.findViewById(R.id.iv_new_topic_get_photo_from_gallery).performClick();
        pick(newTopic, "a.jpg", 400);
        picture.performClick();
        ImageAdjustment adjust = (ImageAdjustment) next();
        // Edit, then rotate right. AppRunner.idle() runs before the picture is replaced by a
        // second pick, 500 px wide.
        adjust.findViewById(R.id.btn_edit_photo).performClick();
        adjust.findViewById(R.id.btn_photo_rotate_right).performClick();
        AppRunner.idle();
        adjust.findViewById(R.id.btn_replace_from_gallery).performClick();
        pick(adjust, "b.jpg", 500);
        tapAction(adjust);
        // The action tap finishes the adjustment screen at once, and its result then goes back to
        // NewTopic.
        assertTrue(adjust.isFinishing());
        giveBack(adjust, newTopic);

        post(newTopic, "Sunday picnic", "Bring snacks <图片1>");
        // Posting finishes NewTopic. Returning its result to Feed brings the new topic to row 0,
        // and the server stores one photo with it.
        until(newTopic::isFinishing);
        giveBack(newTopic, feed);
        until(() -> row(feed, 0).topic.title.equals("Sunday picnic"));
        assertEquals(1, server(row(feed, 0).topic.id).photos.size());
    }

    @Test
    public void newTopicRefusesEmptyFieldsAndAsksBeforeDiscarding() throws Exception {
        Feed feed = feed("lena");
        feed.findViewById(R.id.iv_send_new_topic).performClick();
        NewTopic newTopic = (NewTopic) next();
        // Each try fails a different check: two-character content, an empty title, and content of
        // only spaces, which counts as empty although it is three characters long.
        post(newTopic, "Hi", "ab");
        assertEquals(newTopic.getString(R.string.error_topic_content_less_than_3), toast());
        post(newTopic, "", "abc");
        assertEquals(newTopic.getString(R.string.error_empty_title), toast());
        post(newTopic, "Hi", "   ");
        assertEquals(newTopic.getString(R.string.error_empty_content), toast());

        // Back with typed text opens a confirm dialog instead of closing, and its positive button
        // discards the draft.
        newTopic.findViewById(R.id.iv_back).performClick();
        assertFalse(newTopic.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertTrue(newTopic.isFinishing());
        // The server still holds only its three starting topics, so none of the refused tries
        // posted.
        assertEquals(3, ApiUtils.getGroupTopics(0, 20).topics.size());

        // Without the server the post fails, says so and keeps the screen.
        feed.findViewById(R.id.iv_send_new_topic).performClick();
        NewTopic offline = (NewTopic) next();
        StubServer.start(StubServer.DEFAULT_PORT).stop();
        post(offline, "Hi", "abc");
        until(() -> offline.getString(R.string.error_no_net).equals(toast()));
        assertFalse(offline.isFinishing());
    }

    @Test
    public void newTopicWithBanWordOrWithoutRightIsRefused() throws Exception {
        Feed feed = feed("lena");
        feed.findViewById(R.id.iv_send_new_topic).performClick();
        NewTopic newTopic = (NewTopic) next();
        // The post is refused with the ban-word toast, and the screen stays open.
        post(newTopic, "Cheap chips", "Casino night at mine");
        until(() -> feed.getString(R.string.error_ban_word).equals(toast()));
        assertFalse(newTopic.isFinishing());

        // Acting as tomas, deleting topic 5001 with a ban takes posting rights from its author,
        // lena, who is signed in on the app.
        as("tomas").post("topics/5001/delete_and_ban");
        feed.findViewById(R.id.iv_send_new_topic).performClick();
        post((NewTopic) next(), "Hello", "Still here?");
        // The refusal signs the app out: the session is cleared, Splash is started, and the post
        // never reaches the topics omar can read.
        until(() -> feed.getString(R.string.error_no_right_login_again).equals(toast()));
        assertNull(ApiUtils.getSession());
        assertEquals(Splash.class.getName(), nextIntent().getComponent().getClassName());
        assertFalse(as("omar").get("topics").contains("Still here?"));
    }

    // ---- 5. edit my topic

    @Test
    public void authorEditsTopicAndItReopens() throws Exception {
        TopicActivity topic = open(feed("lena"), HIKE);
        // Editing closes the topic page first and opens NewTopic filled with the current title.
        choose(topic, R.id.menu_modify_topic);
        assertTrue(topic.isFinishing());
        NewTopic edit = (NewTopic) next();
        assertEquals(HIKE, ((EditText) edit.findViewById(R.id.et_new_topic_title)).getText().toString());
        type(edit, R.id.et_new_topic_title, "Saturday hike, starts at 10");
        tapAction(edit);
        // Saving finishes NewTopic and opens a fresh TopicActivity, whose new title the server
        // holds as well.
        until(edit::isFinishing);
        TopicActivity reopened = loaded((TopicActivity) next());
        assertTrue(shows(reopened, "Saturday hike, starts at 10"));
        assertEquals("Saturday hike, starts at 10", server("5001").title);
    }

    // ---- 6. delete, lock, like; the menu

    @Test
    public void authorLikesUnlikesAndDeletesOwnTopic() throws Exception {
        // Posted through the API, so it becomes the newest topic and row 0 of the feed, which is
        // where its id is read from.
        as("lena").post("topics", "title", "Lost keys", "content", "Blue ring, near the pier.");
        Feed feed = feed("lena");
        TopicActivity topic = open(feed, "Lost keys");
        String id = row(feed, 0).topic.id;
        // The author gets Edit and Delete but no lock item. Each like or unlike toast is followed
        // by reading the liked flag from the server.
        assertEquals("Only the author's comments|Like|Edit|Delete|Report|Copy link|", shown(menu(topic)));

        choose(topic, R.id.menu_like_topic);
        until(() -> topic.getString(R.string.topic_like).equals(toast()));
        assertTrue(server(id).liked);
        choose(topic, R.id.menu_remove_like_topic);
        until(() -> topic.getString(R.string.topic_not_like).equals(toast()));
        assertFalse(server(id).liked);

        choose(topic, R.id.menu_delete_topic);
        // Deleting finishes the page. Once handed back to Feed, the list reloads to the three
        // starting topics.
        until(topic::isFinishing);
        assertNull(server(id));
        giveBack(topic, feed);
        until(() -> timeLine(feed).mData.size() == 3);
    }

    @Test
    public void adminUnlocksLocksAndDeletes() throws Exception {
        TopicActivity topic = open(feed("tomas"), "Group rules");
        // Tomas gets Delete and Unlock but no Edit; Unlock is listed because topic 5003 starts
        // locked.
        assertEquals("Only the author's comments|Like|Delete|Unlock|Report|Copy link|", shown(menu(topic)));
        choose(topic, R.id.menu_unlock_topic);
        until(() -> topic.getString(R.string.topic_unlock).equals(toast()));
        assertFalse(server("5003").locked);
        choose(topic, R.id.menu_lock_topic);
        until(() -> topic.getString(R.string.topic_lock).equals(toast()));
        assertTrue(server("5003").locked);
        choose(topic, R.id.menu_delete_topic);
        until(topic::isFinishing);
        assertNull(server("5003"));
    }
}

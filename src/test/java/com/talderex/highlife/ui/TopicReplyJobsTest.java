/*
 * Drives the app under Robolectric through the jobs a reader can do on a topic, and checks both
 * the screen and what the server then holds. These jobs are reporting a topic, copying its link,
 * replying to the topic or to a comment, hitting a locked topic, an empty reply or a captcha,
 * using the long-press menu of a comment, opening and saving pictures, and following links. The
 * server handle comes from setUp, and fog() seeds an extra topic with a picture and a link. Every
 * tap is followed by AppRunner.idle() or an until(...) wait before anything is asserted, because
 * the app finishes its work after the tap returns. Server state is read back through ApiUtils
 * (server5001) or the handle's reports() and captchaAnswer().
 */
package com.talderex.highlife.ui;

import static com.talderex.highlife.AppRunner.as;
import static com.talderex.highlife.AppRunner.nextIntent;
import static com.talderex.highlife.AppRunner.until;
import static com.talderex.highlife.ui.TopicJobsTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talderex.highlife.AppRunner;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.CaptchDialogFragment;
import com.talderex.highlife.ui.ImageBrowser.ImageBrowserActivity;
import com.talderex.highlife.ui.ImageBrowser.ImageBrowserFragment;
import com.talderex.highlife.ui.browser.BrowserActivity;
import com.talderex.highlife.ui.feed.Feed;
import com.talderex.highlife.ui.feed.topic.ImageDetail;
import com.talderex.highlife.ui.topic.ReplyTopic;
import com.talderex.highlife.ui.topic.TopicActivity;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.model.group.Comment;
import com.talderex.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Topic jobs (replies, reports, comments, pictures, links) from the app's start against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicReplyJobsTest {
    /**
     * Title that fog() posts; open(feed, FOG) is later given the same string to reach that topic.
     */
    private static final String FOG = "Fog over the bay";
    /**
     * Assigned before every test; only reports() and captchaAnswer(...) are read from it.
     */
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppRunner.server();
    }

    /** Long-presses the comment with that text; returns the dialog of what can be done. */
    private static AlertDialog longPress(TopicActivity topic, String text) {
        // Positions in this list count the header views before the comments. With one header, the
        // comment at index 2 of comments(topic) is at position 3.
        ListView list = pullView(fragment(topic)).getRefreshableView();
        int position = comments(topic).indexOf(text) + list.getHeaderViewsCount();
        // The listener is called directly with a null view, so it must get by on the position
        // alone; the id passed is just the position again.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Gives the most recently shown dialog, which is the menu only if the listener opened one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tapItem(AlertDialog dialog, int item) throws Exception {
        // The item index picks the action by its place in the menu. The same index can mean a
        // different action for a different role, as the admin and member checks show.
        shadowOf(dialog).clickOnItem(item);
        AppRunner.idle();
    }

    private static void tapOk(AlertDialog dialog) throws Exception {
        // None of the tests clicks a reason first, yet the report recorded carries reason_id 1, so
        // tapping OK sends whatever the dialog starts with selected.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    private static String clipboard(Context context) {
        // Both copy checks read back through this, so the copied text must be on the text
        // clipboard.
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getText().toString();
    }

    private static List<Comment> server5001() throws Exception {
        // Topic 5001 is the one the tests open as HIKE: its report target and its copied link
        // carry that id. Results are indexed from the oldest comment, and 100 covers every count
        // used here (at most 25).
        return ApiUtils.getComments("5001", 0, 100).comments;
    }

    /** Lena's topic with a picture and a link in its body. */
    private static void fog() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 320x240 picture encoded as JPEG; only its presence as the "image" part matters,
        // not its content.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The marker in the content sets where the uploaded picture goes in the body. The picture
        // test then expects an img0 tag at that place, and the URL becomes the body link the link
        // test follows.
        as("lena").postMultipart("topics", "image", new ByteArrayInputStream(jpeg.toByteArray()),
                "title", FOG, "content", "Early today <图片1> more at http://www.example.com/fog");
    }

    // ---- 7, 8. report a topic, copy its link (the menu of a member who is not its author)

    @Test
    public void memberReportsTopicAndCopiesItsLink() throws Exception {
        TopicActivity topic = open(feed("omar"), HIKE);
        // The menu of a member who is not the author, with its items joined by "|" in display
        // order.
        assertEquals("Only the author's comments|Unlike|Report|Copy link|", shown(menu(topic)));
        choose(topic, R.id.menu_report_topic);
        // The reasons dialog appears only after the reasons arrive, so the test waits for it
        // rather than reading it at once.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[] {"Advertising or spam", "Offensive content",
                "Personal attack", "Other"}, shadowOf(reasons).getItems());
        tapOk(reasons);
        until(() -> topic.getString(R.string.report_success).equals(toast()));
        // A raw substring of the reports JSON is matched, so this depends on kind, target and
        // reason_id being written next to each other in that order.
        assertTrue(mServer.reports().contains("\"topic\",\"target\":\"5001\",\"reason_id\":\"1\""));

        // Copying needs no wait: the clipboard and the toast are checked right after the menu item
        // is chosen.
        choose(topic, R.id.menu_copy_link);
        assertEquals("http://www.talderex.com/group/topic/5001/", clipboard(topic));
        assertEquals(topic.getString(R.string.topic_link_copy_complete), toast());
    }

    // ---- 9. reply to the topic and to a comment

    @Test
    public void repliesToTopicAndCommentShowOnLastPage() throws Exception {
        // Twenty more comments on top of the three seeded ones give 23. The reply becomes the 24th
        // and spills onto a second page, hence the "2 / 2" label checked below.
        for (int i = 0; i < 20; i++) {
            as("yuki").post("topics/5001/comments", "content", "Reply " + i);
        }
        TopicActivity topic = open(feed("omar"), HIKE);
        tapAction(topic);
        ReplyTopic reply = (ReplyTopic) next();
        // The reply screen heads itself with the topic's author and title.
        assertTrue(shows(reply, "Lena Park: " + HIKE));
        type(reply, R.id.et_reply_topic_content, "I'll bring tea");
        tapAction(reply);
        until(reply::isFinishing);
        // The topic screen must show the new reply and move to the last page by itself after the
        // reply screen closes.
        until(() -> comments(topic).contains("I'll bring tea") && shows(topic, "2 / 2"));
        // Index 23: the three seeded comments are at 0 to 2 and "Reply 0" to "Reply 19" at 3 to
        // 22, so the new reply is next.
        assertEquals("I'll bring tea", server5001().get(23).text);

        // Item 0 of the long-press menu starts a reply that quotes that comment.
        tapItem(longPress(topic, "Reply 19"), 0);
        ReplyTopic quoting = (ReplyTopic) next();
        assertTrue(shows(quoting, "Yuki Sato: Reply 19"));
        type(quoting, R.id.et_reply_topic_content, "Same here");
        tapAction(quoting);
        until(() -> comments(topic).contains("Same here"));
        // "Reply 19" sits at index 22 and the quoting reply lands at 24, after the first reply at
        // 23. The server's quote link must point from the one to the other.
        assertEquals(server5001().get(22).id, server5001().get(24).quoteComment.id);
    }

    @Test
    public void lockedTopicOrEmptyReplyIsRefused() throws Exception {
        Feed feed = feed("lena");
        TopicActivity locked = open(feed, "Group rules");
        // A locked topic is refused with a toast before any screen is started, so no intent is
        // left to take.
        tapAction(locked);
        assertEquals(locked.getString(R.string.error_topic_locked), toast());
        assertNull(nextIntent());

        tapAction(open(feed, HIKE));
        ReplyTopic reply = (ReplyTopic) next();
        // Sending with nothing typed must be stopped on the reply screen itself, which stays open.
        tapAction(reply);
        assertEquals(reply.getString(R.string.error_empty_content), toast());
        assertFalse(reply.isFinishing());
    }

    @Test
    public void replyNeedingCaptchaIsSentWithTheAnswer() throws Exception {
        // Makes the server ask for a captcha on the reply even at the first post. The server still
        // lets a post through when it carries a pending token with its right answer, which is how
        // the second confirm below succeeds.
        StubServer.forceCaptcha = true;
        TopicActivity topic = open(feed("omar"), HIKE);
        tapAction(topic);
        ReplyTopic reply = (ReplyTopic) next();
        type(reply, R.id.et_reply_topic_content, "Me too");
        tapAction(reply);
        // The captcha dialog comes only after the server has refused the first send, so the test
        // waits for the fragment under that tag.
        until(() -> reply.getSupportFragmentManager().findFragmentByTag("CaptchDialogFragment") != null);
        CaptchDialogFragment captcha = (CaptchDialogFragment)
                reply.getSupportFragmentManager().findFragmentByTag("CaptchDialogFragment");
        View dialog = captcha.getDialog().getWindow().getDecorView();
        ImageView image = (ImageView) dialog.findViewById(R.id.iv_captcha_string);
        // Waits until the fetched picture is shown: a BitmapDrawable 120 pixels wide, the width of
        // the captcha image the server draws.
        until(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);

        dialog.findViewById(R.id.btn_confirm).performClick();
        // Confirming with the field empty is refused on the client with a toast.
        assertEquals(reply.getString(R.string.must_fill_captcha), toast());
        ((EditText) dialog.findViewById(R.id.et_captcha_string))
                .setText(mServer.captchaAnswer(captcha.getCaptchToken()));
        dialog.findViewById(R.id.btn_confirm).performClick();
        until(reply::isFinishing);
        until(() -> comments(topic).contains("Me too"));
        // Index 3: the reply follows the three seeded comments.
        assertEquals("Me too", server5001().get(3).text);
    }

    // ---- 10. long-press a comment

    @Test
    public void topicAuthorCopiesAndDeletesComments() throws Exception {
        TopicActivity topic = open(feed("lena"), HIKE);
        ListView list = pullView(fragment(topic)).getRefreshableView();
        // The last position is the list footer. A long press there must not be handled, so the
        // listener returns false.
        int footer = list.getCount() - 1;
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, footer, footer));
        AlertDialog own = longPress(topic, "Good to know, thanks!");
        // Three items on this comment for the topic's author: item 1 copies the text and item 2
        // deletes it.
        assertEquals(3, shadowOf(own).getItems().length);
        tapItem(own, 1);
        assertEquals("Good to know, thanks!", clipboard(topic));
        // Each long press opens a fresh menu; the earlier one is not reused.
        tapItem(longPress(topic, "Good to know, thanks!"), 2);
        until(() -> comments(topic).size() == 2);
        tapItem(longPress(topic, "Count me in. Is parking easy there?"), 2);
        until(() -> comments(topic).size() == 1);
        // Both deletions must reach the server, leaving one of the three seeded comments.
        assertEquals(1, server5001().size());
    }

    @Test
    public void adminDeletesAndMemberReportsComments() throws Exception {
        TopicActivity topic = open(feed("tomas"), HIKE);
        AlertDialog admin = longPress(topic, "Good to know, thanks!");
        // An admin gets four items on the same comment, and index 2 still deletes it.
        assertEquals(4, shadowOf(admin).getItems().length);
        tapItem(admin, 2);
        until(() -> comments(topic).size() == 2);
        assertEquals(2, server5001().size());

        // A second topic screen for another member, opened after the admin's delete, so it holds
        // the two comments that remain.
        TopicActivity member = open(feed("yuki"), HIKE);
        AlertDialog others = longPress(member, "Parking fills up by 8:30, come early.");
        // For this member item 2 is the report, not a delete, so the reasons dialog follows.
        assertEquals(3, shadowOf(others).getItems().length);
        tapItem(others, 2);
        // Waits for a dialog other than the menu, the report dialog that opens after the tap.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != others);
        assertEquals("Report", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tapOk(ShadowAlertDialog.getLatestAlertDialog());
        until(() -> member.getString(R.string.report_success).equals(toast()));
        // 70002 is the id of the comment reported, so the report names the comment and not the
        // topic.
        assertTrue(mServer.reports().contains("\"comment\",\"target\":\"70002\",\"reason_id\":\"1\""));
    }

    // ---- 11. topic pictures

    @Test
    public void rowAndBodyPicturesOpenAndOneIsSaved() throws Exception {
        // Saving a picture needs mounted external storage, otherwise the save below cannot be
        // checked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fog();
        Feed feed = feed("omar");
        // fog() posted just now, so its topic is in row 0. The picture's URL is taken from there
        // to compare with each screen that opens.
        String url = row(feed, 0).topic.photos.get(0).alt;
        // findViewById returns the first topic_image in the feed, the one in row 0.
        feed.findViewById(R.id.topic_image).performClick();
        ImageDetail detail = (ImageDetail) next();
        // The detail screen gets the picture's URL as "extra_data".
        assertEquals(url, detail.getIntent().getStringExtra("extra_data"));
        detail.findViewById(R.id.photo_view).performClick();
        // Tapping the photo closes the detail screen.
        assertTrue(detail.isFinishing());

        TopicActivity topic = open(feed, FOG);
        // The body is first rendered with a default picture, and the real URL is kept in alt for
        // loading later.
        assertTrue(((String) page(topic, "getContent")).contains("<img id=\"img0\" src=\""
                + "file:///android_res/drawable/ic_picture_default.png\" alt=\"" + url + "\""));
        // showImage with the tag's id must open the image browser that next() takes below.
        page(topic, "showImage", "img0");
        ImageBrowserActivity browser = (ImageBrowserActivity) next();
        ImageBrowserFragment picture = (ImageBrowserFragment)
                browser.getSupportFragmentManager().getFragments().get(0);
        // Long press only works on a loaded picture, so the test waits for a valid bitmap first.
        until(picture::hasValidBitmap);
        assertEquals(url, picture.getImageUrl());

        // Long press, then the download item of the action mode it opens.
        View photo = picture.getImageView();
        // The same down time is used for both events, and only ACTION_UP gets a later event time,
        // so the pair reads as one held press.
        long t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The action mode is in a private field, reached by reflection. Renaming mActionMode
        // breaks this test without a compile error.
        Field mode = ImageBrowserActivity.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        until(() -> mode.get(browser) != null);
        // The finger is lifted only once the action mode exists, so the long press has already
        // fired.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 10, 10, 0));
        Menu actions = ((ActionMode) mode.get(browser)).getMenu();
        // Item id 2 of the action mode is the download action.
        assertTrue(actions.findItem(2).isVisible());
        actions.performIdentifierAction(2, 0);
        // The toast gives the saved file's path, under a folder named after the app's package.
        until(() -> toast().contains("/Pictures/com.talderex.highlife/"));
        // The same toast text is used as a file path to prove the file was written and is not
        // empty.
        assertTrue(new File(toast()).length() > 0);
    }

    // ---- 12. links in a comment and in the body

    @Test
    public void linksOpenInBrowserOrSystemViewer() throws Exception {
        fog();
        as("yuki").post("topics/5001/comments", "content", "Map: www.example.com/ridge-map");
        Feed feed = feed("omar");
        TopicActivity topic = open(feed, HIKE);
        // Adapter position 3 is the fourth comment, the one just posted after the three seeded
        // ones.
        TextView text = (TextView) fragment(topic).mAdapter.getView(3, null, pullView(fragment(topic)))
                .findViewById(R.id.content);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        BrowserActivity browser = (BrowserActivity) next();
        assertEquals("http://www.example.com/ridge-map",
                shadowOf((WebView) browser.findViewById(R.id.wv_browser)).getLastLoadedUrl());

        TopicActivity fog = open(feed, FOG);
        // The bare URL in fog()'s body is rendered as an anchor.
        assertTrue(((String) page(fog, "getContent")).contains(
                "<a href=\"http://www.example.com/fog\">http://www.example.com/fog</a>"));
        WebView body = (WebView) fog.findViewById(R.id.content);
        // A link tapped in the body is handed to the system as an ACTION_VIEW intent, not to the
        // app's browser as comment links are.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://www.example.com/fog");
        Intent viewer = nextIntent();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://www.example.com/fog", viewer.getDataString());
    }
}

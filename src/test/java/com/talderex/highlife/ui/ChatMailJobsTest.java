package com.talderex.highlife.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talderex.artery.dispatcher.Dispatcher;
import com.talderex.artery.model.AppInfo;
import com.talderex.artery.model.MqttPayLoad;
import com.talderex.highlife.AppRunner;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.controller.ChatMessageQueueController;
import com.talderex.highlife.controller.NotificationsController;
import com.talderex.highlife.database.DatabaseProvider;
import com.talderex.highlife.dialogfragment.CaptchDialogFragment;
import com.talderex.highlife.model.ChatMessage;
import com.talderex.highlife.model.WrappedChatMessage;
import com.talderex.highlife.model.WrappedTopic;
import com.talderex.highlife.ui.feed.Feed;
import com.talderex.highlife.ui.feed.chat.ChatTimeLine;
import com.talderex.highlife.ui.mail.MailActivity;
import com.talderex.highlife.ui.mail.MailFragment;
import com.talderex.highlife.ui.message.Message;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.BroadcastUtils;
import com.talderex.highlife.utils.LoginUtils;
import com.talderex.model.Session;
import com.talderex.model.group.Mail;
import com.talderex.model.group.Topic;
import com.talderex.model.group.User;
import com.talderex.stub.push.StubPush;
import com.talderex.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The chat and mail jobs from the app's start, against the server stand-in, with the push
 * stand-in delivering the server's events. Another member acts through ApiUtils (see as).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMailJobsTest {
    /**
     * Seeded user ids for lena and omar, used as mail targets and alert targets.
     */
    static final String LENA = "100003";
    static final String OMAR = "100004";

    StubServer mServer;
    StubPush mPush;

    interface Call {
        void run() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        mServer = AppRunner.server();
        mPush = StubPush.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mPush.stop();
    }

    /** Acts as another member through ApiUtils, then gives the app its own session back. */
    static void as(String name, Call call) throws Exception {
        HighLifeApplication app = HighLifeApplication.getApp();
        // The app's session is kept before login replaces it, and the finally block restores it
        // even if the call throws. It is saved again or cleared in storage, so a client built
        // later sees the app's own user.
        Session mine = ApiUtils.getSession();
        ApiUtils.login(name, name + "-pass");
        try {
            call.run();
        } finally {
            ApiUtils.setAndustarSession(mine);
            if (mine != null) {
                mine.save(app);
            } else {
                Session.clear(app);
            }
        }
    }

    static void until(BooleanSupplier done) throws Exception {
        // Up to 100 idle rounds, and the condition is checked once more after the loop.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppRunner.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the toast showing text. */
    static void toast(Activity screen, int text) throws Exception {
        // The latest toast is polled until it shows the string resource's text, so a toast from an
        // earlier step does not count.
        String shown = screen.getString(text);
        for (int i = 0; i < 100 && !shown.equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppRunner.idle();
        }
        assertEquals(shown, ShadowToast.getTextOfLatestToast());
    }

    static void settle() throws Exception {
        // Ten idle rounds with nothing to wait for, used before checking that no more pushes
        // change what is shown.
        for (int i = 0; i < 10; i++) {
            AppRunner.idle();
        }
    }

    /** Creates the activity the app started last. */
    static Activity next() throws Exception {
        // Creates the recorded intent directly with AppRunner.start and does not follow the
        // redirects after it.
        return AppRunner.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    static Feed feed(String name) throws Exception {
        AppRunner.signIn(name);
        // The cast holds only when a signed-in launch settles on Feed.
        return (Feed) AppRunner.launch();
    }

    static ChatTimeLine chat(Feed feed) throws Exception {
        feed.findViewById(R.id.tv_tab_chat).performClick();
        // The chat tab's list fragment is found by its container id; mSafeInitTask goes back to
        // null once the first load has finished.
        final ChatTimeLine chat = (ChatTimeLine) fragment(feed, R.id.chat_list);
        until(() -> chat.mSafeInitTask == null);
        // One more idle round runs the UI updates that the finished load posted.
        AppRunner.idle();
        return chat;
    }

    static List<String> texts(ChatTimeLine chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.mAdapter.getCount(); i++) {
            // Message texts in adapter order, which is oldest to newest on screen.
            texts.add(((WrappedChatMessage) chat.mAdapter.getItem(i)).msgContent);
        }
        return texts;
    }

    static List<String> mails(MailFragment mails) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < mails.mAdapter.getCount(); i++) {
            texts.add(((Mail) mails.mAdapter.getItem(i)).content);
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    static <T extends ListBaseFragment<?>> T fragment(FragmentActivity screen, int id) {
        return (T) screen.getSupportFragmentManager().findFragmentById(id);
    }

    static void tap(ListBaseFragment<?> list, int row) {
        ListView view = list.mListView;
        // ListView positions count the header views, so the data row is shifted by their number;
        // the position is also passed as the row id.
        int position = row + view.getHeaderViewsCount();
        view.performItemClick(null, position, position);
    }

    /** Feed's action bar item → the inbox, its first thread → the conversation, loaded. */
    static MailFragment openFromInbox(Feed feed) throws Exception {
        feed.findViewById(R.id.iv_menu_0).performClick();
        Message inbox = (Message) next();
        final ListBaseFragment<?> threads = fragment(inbox, R.id.message_mail);
        // Threads are tapped only after the list has rows and its refresh task has finished, so
        // the tap does not land on a list that is still loading.
        until(() -> threads.mAdapter.getCount() > 0 && threads.mSafeRefreshTask == null);
        tap(threads, 0);
        final MailFragment mails = fragment((MailActivity) next(), R.id.fragment);
        until(() -> mails.mSafeInitTask == null);
        return mails;
    }

    static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.content)).setText(text);
        screen.findViewById(R.id.send).performClick();
    }

    // ---- 1-2 the group chat

    @Test
    public void chatShowsLatestMessagesWithTimeLabelsAndOlderOnPull() throws Exception {
        as("omar", () -> {
            // The clock shifts give three send times: m0 60 minutes back, m1 to m19 30 minutes
            // back and m20 now. The first page of 20 (m1 to m20) has time labels only on m1, the
            // first row, and on m20, after a 30-minute gap.
            StubServer.clockShiftMinutes = -60;
            ApiUtils.sendChatMessage("m0");
            StubServer.clockShiftMinutes = -30;
            for (int i = 1; i < 20; i++) {
                ApiUtils.sendChatMessage("m" + i);
            }
            StubServer.clockShiftMinutes = 0;
            ApiUtils.sendChatMessage("m20");
        });
        final ChatTimeLine chat = chat(feed("lena"));

        assertEquals(20, chat.mAdapter.getCount());
        assertEquals("m1", texts(chat).get(0));
        assertEquals("m20", texts(chat).get(19));
        List<Boolean> labels = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Passing a null convertView makes the adapter inflate a new row, so each row's label
            // visibility is read from its own view.
            labels.add(chat.mAdapter.getView(i, null, chat.getListView())
                    .findViewById(R.id.tv_chat_time).getVisibility() == View.VISIBLE);
        }
        assertEquals(Arrays.asList(true, false, false), labels.subList(0, 3));
        assertTrue(labels.get(19));

        chat.startRefreshTask(false); // what pulling the list down does
        // Pulling loads m0 and puts it before m1, giving 21 rows.
        until(() -> chat.mAdapter.getCount() == 21);
        assertEquals("m0", texts(chat).get(0));
    }

    @Test
    public void sentChatMessageComesBackThroughPushAndShows() throws Exception {
        Feed feed = feed("lena");
        final ChatTimeLine chat = chat(feed);
        assertTrue(AppRunner.visibleTexts(feed).contains(feed.getString(R.string.empty_chat)));
        AppRunner.start(new Intent(feed, Feed.class)); // a second chat keeps its own list

        // An empty text and a 501-character text are both refused with a toast before anything is
        // sent.
        send(feed, "");
        assertEquals(feed.getString(R.string.empty_content), ShadowToast.getTextOfLatestToast());
        send(feed, new String(new char[501]).replace('\0', 'a'));
        assertEquals(feed.getString(R.string.overweight_content), ShadowToast.getTextOfLatestToast());

        send(feed, "Coffee at 10?");
        // The sent message appears in the list only once it comes back as a push, and the input is
        // cleared after sending.
        until(() -> texts(chat).contains("Coffee at 10?"));
        assertEquals("", ((EditText) feed.findViewById(R.id.content)).getText().toString());
        as("omar", () -> ApiUtils.sendChatMessage("Count me in"));
        until(() -> texts(chat).equals(Arrays.asList("Coffee at 10?", "Count me in")));
        assertFalse(AppRunner.visibleTexts(feed).contains(feed.getString(R.string.empty_chat)));
    }

    // ---- 3-6 mail

    /** Feed's topic by omar → its author's profile → send mail: the conversation with omar. */
    static MailFragment mailFromProfile(Feed feed) throws Exception {
        // Every topic by omar is tapped; each tap starts a topic screen, and next() creates the
        // one whose intent it takes.
        ListBaseFragment<?> topics = TopicJobsTest.timeLine(feed);
        for (int i = 0; i < topics.mAdapter.getCount(); i++) {
            if (((WrappedTopic) topics.mAdapter.getItem(i)).topic.author.id.equals(OMAR)) {
                tap(topics, i);
            }
        }
        // The topic screen's avatar opens omar's profile, and its send-mail button opens the
        // conversation.
        next().findViewById(R.id.iv_avatar).performClick();
        next().findViewById(R.id.bt_shown_profile_send_mail).performClick();
        final MailFragment mails = fragment((MailActivity) next(), R.id.fragment);
        until(() -> mails.mSafeInitTask == null);
        return mails;
    }

    @Test
    public void conversationFromInboxShowsMailsOldestFirstAndOlderOnPull() throws Exception {
        as("omar", () -> {
            // 21 mails: the first page shows mail 1 to mail 20, oldest first, and pulling adds
            // mail 0 at the top.
            for (int i = 0; i < 21; i++) {
                ApiUtils.sendMail("mail " + i, LENA, null, null);
            }
        });
        final MailFragment mails = openFromInbox(feed("lena"));

        assertEquals(20, mails.mAdapter.getCount());
        assertEquals("mail 1", mails(mails).get(0));
        assertEquals("mail 20", mails(mails).get(19));
        mails.startRefreshTask(false); // what pulling the list down does
        until(() -> mails.mAdapter.getCount() == 21);
        assertEquals("mail 0", mails(mails).get(0));
    }

    @Test
    public void mailFromAProfileIsSentWithTheCaptchaAnswerAndShows() throws Exception {
        final MailFragment mails = mailFromProfile(feed("lena"));
        final MailActivity mail = (MailActivity) mails.getActivity();
        // Pulling when there is no older mail leaves the list empty and shows no toast.
        mails.startRefreshTask(false); // pulling for older mail where there is none
        until(() -> mails.mSafeRefreshTask == null);
        assertEquals(0, mails.mAdapter.getCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        StubServer.forceCaptcha = true;
        send(mail, "Which cafe do you mean?");
        // With forceCaptcha on, the send brings up the captcha dialog fragment; the answer is
        // typed into it and confirmed, after which the mail is sent and shown and the input is
        // cleared.
        until(() -> mail.getSupportFragmentManager().findFragmentByTag("CaptchDialogFragment") != null);
        CaptchDialogFragment captcha = (CaptchDialogFragment) mail.getSupportFragmentManager()
                .findFragmentByTag("CaptchDialogFragment");
        View dialog = captcha.getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.et_captcha_string))
                .setText(mServer.captchaAnswer(captcha.getCaptchToken()));
        dialog.findViewById(R.id.btn_confirm).performClick();
        until(() -> mails(mails).equals(Arrays.asList("Which cafe do you mean?")));
        assertEquals("", ((EditText) mail.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void conversationMenuReportsBlocksAndDeletes() throws Exception {
        as("omar", () -> ApiUtils.sendMail("Hi Lena", LENA, null, null));
        final MailActivity mail = (MailActivity) openFromInbox(feed("lena")).getActivity();
        DatabaseProvider store = HighLifeApplication.getApp().getDatabaseProvider();
        // omar blocks lena after the conversation is open, so her next send is refused with the
        // target-blacklist message.
        as("omar", () -> ApiUtils.blockUser(LENA));
        send(mail, "Hello?");
        toast(mail, R.string.error_mail_in_target_blacklist);

        // The dialog that is latest now is kept so the wait can tell when the report menu opens
        // its own dialog.
        final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(mail).clickMenuItem(R.id.menu_report);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(mail, R.string.report_success);
        // Confirming the dialog files a user report against omar with reason id 1.
        assertTrue(mServer.reports().contains("\"user\",\"target\":\"" + OMAR + "\",\"reason_id\":\"1\""));
        shadowOf(mail).clickMenuItem(R.id.menu_block);
        toast(mail, R.string.block_complete);
        // Once lena has blocked omar herself, the refusal uses her own blacklist message instead.
        send(mail, "Hello?");
        toast(mail, R.string.error_mail_in_your_blacklist);

        // The thread is stored locally; deleting finishes the screen and removes the thread both
        // locally and on the server.
        assertEquals(OMAR, store.getMailThreads(LENA).get(0).targetId);
        shadowOf(mail).clickMenuItem(R.id.menu_delete);
        until(mail::isFinishing);
        assertTrue(store.getMailThreads(LENA).isEmpty());
        assertTrue(ApiUtils.getMailThreads(0, 20).isEmpty());
    }

    @Test
    public void mailArrivingInAnOpenConversationShows() throws Exception {
        as("omar", () -> ApiUtils.sendMail("Hi Lena", LENA, null, null));
        final MailFragment mails = openFromInbox(feed("lena"));

        as("omar", () -> ApiUtils.sendMail("Are you coming Saturday?", LENA, null, null));
        until(() -> mails(mails).equals(Arrays.asList("Hi Lena", "Are you coming Saturday?")));
        // Mail that arrives while its conversation is open is added to the list and never counts
        // as unread.
        assertEquals(0, HighLifeApplication.getApp().getNotificationsController()
                .getUnreadMailsCount());
    }

    // ---- 7-8 the inbox and pushed alerts

    @Test
    public void inboxListsMailAndNotificationsOpensThemAndResetsCounts() throws Exception {
        Feed feed = feed("lena");
        as("omar", () -> {
            ApiUtils.sendMail("Hi Lena", LENA, null, null);
            ApiUtils.replyTopic("5001", "Bring snacks?", null);
        });
        final TextView unread = (TextView) feed.findViewById(R.id.tv_feed_unread);
        // The feed_unread arguments are the unread mail and notification counts, so (1, 1) means
        // one of each.
        until(() -> unread.getText().toString().equals(feed.getString(R.string.feed_unread, 1, 1)));

        unread.performClick();
        Message inbox = (Message) next();
        final ListBaseFragment<?> threads = fragment(inbox, R.id.message_mail);
        final ListBaseFragment<?> notes = fragment(inbox, R.id.message_notification);
        until(() -> threads.mAdapter.getCount() == 1 && notes.mAdapter.getCount() == 1);
        // The mail page shows first; the notifications count until their page is shown.
        until(() -> unread.getText().toString().equals(feed.getString(R.string.feed_unread, 0, 1)));
        inbox.findViewById(R.id.tv_tab_notification).performClick();
        until(() -> unread.getVisibility() == View.GONE);

        tap(notes, 0);
        Intent topic = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping the notification opens topic 5001 with extra_data_0 set to 3; tapping the thread
        // opens the conversation with omar.
        assertEquals("5001", ((Topic) topic.getParcelableExtra("extra_data")).id);
        assertEquals(3, topic.getIntExtra("extra_data_0", -1));
        inbox.findViewById(R.id.tv_tab_mail).performClick();
        tap(threads, 0);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OMAR, ((User) mail.getParcelableExtra("extra_data")).id);
    }

    @Test
    public void pushedChatCountAndAlertsOnMyTopicsShowOnFeed() throws Exception {
        final Feed feed = feed("lena");
        as("omar", () -> {
            ApiUtils.sendChatMessage("Hello all");
            ApiUtils.replyTopic("5001", "Bring snacks?", null);
            ApiUtils.replyTopic("5001", "Agreed", "70003");
        });
        as("yuki", () -> {
            ApiUtils.addLikedTopic("5001");
            // yuki's mail goes to omar, so lena's unread mail count stays at 0.
            ApiUtils.sendMail("Hi Omar", OMAR, null, null);
            ApiUtils.replyTopic("5002", "Try the bakery", null);
        });
        final TextView unread = (TextView) feed.findViewById(R.id.tv_feed_unread);
        until(() -> feed.findViewById(R.id.tv_chat_badge).getVisibility() == View.VISIBLE);
        until(() -> unread.getText().toString().equals(feed.getString(R.string.feed_unread, 0, 3)));
        // Settling and checking again shows that no late push raises the count past three.
        settle();
        assertEquals(feed.getString(R.string.feed_unread, 0, 3), unread.getText().toString());

        feed.findViewById(R.id.iv_menu_0).performClick();
        final ListBaseFragment<?> notes = fragment((Message) next(), R.id.message_notification);
        until(() -> notes.mAdapter.getCount() == 3);
    }

    // ---- MessageReceiver's routing, with pushes made here

    static void push(String topic, String payload) {
        // Builds the JSON {"message":{"id":"t","payload":...}} in an MqttPayLoad addressed to this
        // package and hands it straight to Dispatcher under the given topic.
        JsonObject message = new JsonObject();
        message.addProperty("id", "t");
        message.addProperty("payload", payload);
        JsonObject root = new JsonObject();
        root.add("message", message);
        MqttPayLoad payLoad = new MqttPayLoad();
        payLoad.target = new AppInfo();
        payLoad.target.packageName = RuntimeEnvironment.getApplication().getPackageName();
        payLoad.message = root.toString();
        Dispatcher.sendMessageReceived(RuntimeEnvironment.getApplication(), payLoad, topic);
    }

    static String alert(String type, String userId) {
        // An alert of the given type for target_user_id; the routing test sends all five types to
        // lena and two to omar.
        return "{\"type\":\"" + type + "\",\"message\":\"m\",\"target_user_id\":\"" + userId + "\"}";
    }

    @Test
    public void receiverRoutesByTopicAndTypeForTheSignedInUserOnly() throws Exception {
        AppRunner.signIn("lena");
        HighLifeApplication app = HighLifeApplication.getApp();
        NotificationsController counts = app.getNotificationsController();
        final List<Intent> chat = new ArrayList<>();
        BroadcastReceiver record = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chat.add(intent);
            }
        };
        // One receiver is registered both globally for full chat messages and locally for
        // new-message counts, so chat counts both kinds of broadcast.
        app.registerReceiver(record, new IntentFilter(ChatMessageQueueController.ACTION_UPDATE_MESSAGE));
        LocalBroadcastManager.getInstance(app).registerReceiver(record,
                new IntentFilter(BroadcastUtils.ACTION_NEW_CHAT_MESSAGE));
        String hello = "{\"author\":{\"id\":\"" + OMAR + "\"},\"message\":{\"id\":\"9\",\"content\":\"hi\"}}";

        push("group/10479", hello);
        push("group/10479/new_message", "{\"msg_count\":2}");
        // A new_message push with msg_count 0 sends no broadcast, which is why only two chat
        // intents arrive.
        push("group/10479/new_message", "{\"msg_count\":0}");
        for (String type : new String[] {"100", "101", "102", "103", "104"}) {
            push("user/" + LENA, alert(type, LENA));
        }
        // Alerts for omar's user topic change none of lena's counts.
        push("user/" + OMAR, alert("100", OMAR));
        push("user/" + OMAR, alert("102", OMAR));
        settle();
        // Of lena's five alert types, one adds to the mail count and three add to the
        // notifications count.
        assertEquals(1, counts.getUnreadMailsCount());
        assertEquals(3, counts.getUnreadNotificationsCount());
        assertEquals(2, chat.size());
        for (Intent intent : chat) {
            if (intent.getAction().equals(BroadcastUtils.ACTION_NEW_CHAT_MESSAGE)) {
                assertEquals(2, intent.getIntExtra("extra_data", 0));
            } else {
                ArrayList<ChatMessage> list = intent.getParcelableArrayListExtra("mqtt_message");
                assertEquals("hi", list.get(0).message.content);
            }
        }

        // After logout the counts are 0, and neither a chat push nor an alert adds anything.
        LoginUtils.logout(app);
        push("group/10479", hello);
        push("user/" + LENA, alert("100", LENA));
        settle();
        assertEquals(0, counts.getUnreadMailsCount());
        assertEquals(2, chat.size());
    }
}

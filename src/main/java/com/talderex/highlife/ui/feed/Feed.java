package com.talderex.highlife.ui.feed;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.controller.NotificationsController;
import com.talderex.highlife.receiver.NotificationSyncReceiver;
import com.talderex.highlife.receiver.UnreadChatMessageSyncReceiver;
import com.talderex.highlife.ui.feed.chat.ChatTimeLine;
import com.talderex.highlife.ui.feed.neighbour.NeighboursTimeLine;
import com.talderex.highlife.ui.feed.topic.Topics;
import com.talderex.highlife.utils.BroadcastUtils;
import com.talderex.highlife.utils.LoginUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.UIUtils;

/**
 * Home screen. Its three tabs, topics, neighbours and the group chat, are declared in R.layout.feed
 * and switched by showing one page and hiding the others. The action bar leads to my profile (left)
 * and to the inbox (right). A banner shows the unread mail and notification counts and also opens
 * the inbox; a badge on the chat tab shows that chat messages were announced.
 */
public class Feed extends BaseActivity implements NotificationSyncReceiver.NotificationSyncListener,
        UnreadChatMessageSyncReceiver.UnreadChatMessageSyncListener {

    private static final int TAB_TOPICS = 0;
    private static final int TAB_NEIGHBOURS = 1;
    private static final int TAB_CHAT = 2;

    private Topics mTopics;
    private NeighboursTimeLine mNeighbours;
    private ChatTimeLine mChatTimeLine;

    private TextView[] mTabs;
    private View[] mPages;
    private TextView mChatBadge;
    private TextView mUnread;
    private int mCurrentTab = -1;

    private int mUnreadMails;
    private int mUnreadNotifications;

    private NotificationSyncReceiver mNotificationSyncReceiver;
    private UnreadChatMessageSyncReceiver mUnreadChatMessageSyncReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed);

        setActionBarTitle(R.string.app_name);
        setActionBarBackItem(android.R.drawable.ic_menu_myplaces);
        setActionBarMenuItem(android.R.drawable.ic_dialog_email);

        // All three pages come from the layout, so their fragments exist from here on.
        FragmentManager manager = getSupportFragmentManager();
        mTopics = (Topics) manager.findFragmentById(R.id.feed_topics);
        mNeighbours = (NeighboursTimeLine) manager.findFragmentById(R.id.feed_neighbours);
        mChatTimeLine = (ChatTimeLine) manager.findFragmentById(R.id.chat_list);

        mTabs = new TextView[] {
                (TextView) findViewById(R.id.tv_tab_topics),
                (TextView) findViewById(R.id.tv_tab_neighbours),
                (TextView) findViewById(R.id.tv_tab_chat)
        };
        mPages = new View[] {
                findViewById(R.id.fl_feed_topics),
                findViewById(R.id.fl_feed_neighbours),
                findViewById(R.id.ll_feed_chat)
        };
        for (int i = 0; i < mTabs.length; i++) {
            final int tab = i;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }
        mChatBadge = (TextView) findViewById(R.id.tv_chat_badge);
        mUnread = (TextView) findViewById(R.id.tv_feed_unread);
        mUnread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.startMessageActivity(Feed.this);
            }
        });

        selectTab(TAB_TOPICS);

        initReceivers();
        NotificationsController controller = HighLifeApplication.getApp().getNotificationsController();
        mUnreadMails = controller.getUnreadMailsCount();
        mUnreadNotifications = controller.getUnreadNotificationsCount();
        updateUnread();

        // Pushed chat messages and alerts reach the app only once it is registered.
        if (LoginUtils.isLogin()) {
            HighLifeApplication.getApp().getArteryController().registerArtery();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(HighLifeApplication.getApp());
            if (mNotificationSyncReceiver != null) {
                manager.unregisterReceiver(mNotificationSyncReceiver);
            }
            if (mUnreadChatMessageSyncReceiver != null) {
                manager.unregisterReceiver(mUnreadChatMessageSyncReceiver);
            }
            mNotificationSyncReceiver = null;
            mUnreadChatMessageSyncReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back item of the action bar shows my profile's icon here; hardware Back still leaves.
     */
    @Override
    protected void onClickBack() {
        UIUtils.startMyProfileActivity(this);
    }

    @Override
    protected void onClickActionBarItem() {
        UIUtils.startMessageActivity(this);
    }

    @Override
    protected void onClickTitle() {
        scrollToHeader();
    }

    /**
     * 310 comes back from NewTopic (a topic was posted) and from TopicActivity (a topic was
     * deleted); either way the feed is reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 310 && resultCode == RESULT_OK) {
            mTopics.refreshTopicsTimeLine();
        }
    }

    /**
     * Shows the page of the tab. A tap on the tab already shown scrolls its list back instead. The
     * neighbours are reloaded from the current location each time their tab opens.
     */
    private void selectTab(int tab) {
        if (tab == mCurrentTab) {
            scrollToHeader();
            return;
        }
        mCurrentTab = tab;
        for (int i = 0; i < mPages.length; i++) {
            boolean selected = i == tab;
            mPages[i].setVisibility(selected ? View.VISIBLE : View.GONE);
            mTabs[i].setSelected(selected);
            mTabs[i].setTextColor(getResources().getColor(
                    selected ? R.color.text_primary : R.color.text_secondary));
            mTabs[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }

        switch (tab) {
            case TAB_NEIGHBOURS:
                StatUtils.onOpenNeighbourList(this);
                mNeighbours.getLocation();
                mNeighbours.refresh();
                break;
            case TAB_CHAT:
                StatUtils.onOpenChatList(this);
                mChatBadge.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void scrollToHeader() {
        switch (mCurrentTab) {
            case TAB_TOPICS:
                mTopics.scrollToHeader();
                break;
            case TAB_NEIGHBOURS:
                mNeighbours.scrollToHeader();
                break;
            case TAB_CHAT:
                mChatTimeLine.scrollToHeader();
                break;
            default:
                break;
        }
    }

    private void updateUnread() {
        if (mUnreadMails > 0 || mUnreadNotifications > 0) {
            mUnread.setText(getString(R.string.feed_unread, mUnreadMails, mUnreadNotifications));
            mUnread.setVisibility(View.VISIBLE);
        } else {
            mUnread.setVisibility(View.GONE);
        }
    }

    /**
     * Both receivers listen to in-process broadcasts only, until onDestroy.
     */
    private void initReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(HighLifeApplication.getApp());

        mNotificationSyncReceiver = new NotificationSyncReceiver();
        mNotificationSyncReceiver.setNotificationSyncListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talderex.highlife.action.unread_notification");
        intentFilter.addAction("com.talderex.highlife.action.unread_doumail");
        manager.registerReceiver(mNotificationSyncReceiver, intentFilter);

        // This receiver ignores the action, so it must be registered for the chat action alone.
        mUnreadChatMessageSyncReceiver = new UnreadChatMessageSyncReceiver();
        mUnreadChatMessageSyncReceiver.setUnreadChatMessageSyncListener(this);
        manager.registerReceiver(mUnreadChatMessageSyncReceiver,
                new IntentFilter(BroadcastUtils.ACTION_NEW_CHAT_MESSAGE));
    }

    @Override
    public void onNotificationSync(int unreadNotificationsNum) {
        mUnreadNotifications = unreadNotificationsNum;
        updateUnread();
    }

    @Override
    public void onDoumailSync(int unreadMailNum) {
        mUnreadMails = unreadMailNum;
        updateUnread();
    }

    /**
     * The chat page shows pushed messages itself; the badge is only for the other tabs.
     */
    @Override
    public void onNewChatMessageArrive() {
        if (mCurrentTab != TAB_CHAT) {
            mChatBadge.setVisibility(View.VISIBLE);
        }
    }
}

package com.talderex.highlife.ui.message;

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

/**
 * The inbox: private-mail threads and notifications, two pages declared in R.layout.message and
 * switched by showing one and hiding the other. The tabs show the unread counts; each list resets
 * its count once it is shown with the server's latest page, and reloads when a new alert arrives.
 */
public class Message extends BaseActivity implements NotificationSyncReceiver.NotificationSyncListener {

    private static final int TAB_MAIL = 0;
    private static final int TAB_NOTIFICATION = 1;

    private MailThreadList mMailThreadList;
    private NotificationList mNotificationList;

    private TextView[] mTabs;
    private View[] mPages;

    private NotificationSyncReceiver mNotificationSyncReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        setActionBarTitle(R.string.message_title);

        FragmentManager manager = getSupportFragmentManager();
        mMailThreadList = (MailThreadList) manager.findFragmentById(R.id.message_mail);
        mNotificationList = (NotificationList) manager.findFragmentById(R.id.message_notification);

        mTabs = new TextView[] {
                (TextView) findViewById(R.id.tv_tab_mail),
                (TextView) findViewById(R.id.tv_tab_notification)
        };
        mPages = new View[] {
                findViewById(R.id.fl_message_mail),
                findViewById(R.id.fl_message_notification)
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

        // Opens on the notifications only when they alone are unread.
        NotificationsController controller = HighLifeApplication.getApp().getNotificationsController();
        int unreadMails = controller.getUnreadMailsCount();
        int unreadNotifications = controller.getUnreadNotificationsCount();
        updateTabText(unreadMails, unreadNotifications);
        selectTab(unreadMails == 0 && unreadNotifications > 0 ? TAB_NOTIFICATION : TAB_MAIL);

        initNotificationSyncReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mNotificationSyncReceiver != null) {
                LocalBroadcastManager.getInstance(HighLifeApplication.getApp()).unregisterReceiver(mNotificationSyncReceiver);
            }
            mNotificationSyncReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectTab(int tab) {
        for (int i = 0; i < mPages.length; i++) {
            boolean selected = i == tab;
            mPages[i].setVisibility(selected ? View.VISIBLE : View.GONE);
            mTabs[i].setSelected(selected);
            mTabs[i].setTextColor(getResources().getColor(
                    selected ? R.color.text_primary : R.color.text_secondary));
            mTabs[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (tab == TAB_MAIL) {
            mMailThreadList.resetUnreadCount();
        } else {
            mNotificationList.resetUnreadCount();
        }
    }

    private void updateTabText(int unreadMails, int unreadNotifications) {
        mTabs[TAB_MAIL].setText(unreadMails > 0
                ? getString(R.string.message_tab_mail_count, unreadMails)
                : getString(R.string.message_tab_mail));
        mTabs[TAB_NOTIFICATION].setText(unreadNotifications > 0
                ? getString(R.string.message_tab_notification_count, unreadNotifications)
                : getString(R.string.message_tab_notification));
    }

    private void initNotificationSyncReceiver() {
        mNotificationSyncReceiver = new NotificationSyncReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationsController.ACTION_UNREAD_NOTIFICATION);
        intentFilter.addAction(NotificationsController.ACTION_UNREAD_DOUMAIL);
        LocalBroadcastManager.getInstance(HighLifeApplication.getApp()).registerReceiver(mNotificationSyncReceiver, intentFilter);
        mNotificationSyncReceiver.setNotificationSyncListener(this);
    }

    /**
     * A count above 0 means a new alert: the list reloads, and resetting the count afterwards
     * brings this back with 0, which only updates the tab.
     */
    @Override
    public void onNotificationSync(int unreadNotifications) {
        updateTabText(HighLifeApplication.getApp().getNotificationsController().getUnreadMailsCount(),
                unreadNotifications);
        if (unreadNotifications > 0) {
            mNotificationList.refresh();
        }
    }

    @Override
    public void onDoumailSync(int unreadDoumails) {
        updateTabText(unreadDoumails,
                HighLifeApplication.getApp().getNotificationsController().getUnreadNotificationsCount());
        if (unreadDoumails > 0) {
            mMailThreadList.refresh();
        }
    }
}

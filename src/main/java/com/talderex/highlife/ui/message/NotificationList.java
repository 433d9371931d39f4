package com.talderex.highlife.ui.message;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.controller.NotificationsController;
import com.talderex.highlife.model.WrappedNotification;
import com.talderex.highlife.ui.ListBaseFragment;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.UIUtils;

import java.io.IOException;
import java.util.List;

/**
 * The inbox's notifications (quotes, comments and likes on my topics), newest first. A row opens
 * the topic at the notification's comment.
 */
public class NotificationList extends ListBaseFragment<WrappedNotification> implements ListBaseFragment.ListDataOperatorInterface {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new NotificationAdapter(getActivity());
        setListDataOperatorInterface(this);
        setEmptyText(getString(R.string.empty_notifications));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position - mListView.getHeaderViewsCount();
                if (pos >= 0 && pos < mData.size()) {
                    WrappedNotification notification = mData.get(pos);
                    // start is the comment's index in the topic, which TopicActivity jumps to.
                    UIUtils.startTopicActivity(getActivity(), notification.topic,
                            Integer.parseInt(notification.start), true);
                }
            }
        });
    }

    @Override
    public List<WrappedNotification> getInitData() throws IOException, ApiError {
        // Nothing is stored; the first page comes from getLatestData.
        return null;
    }

    @Override
    public List<WrappedNotification> getLatestData(int count) throws IOException, ApiError {
        return ApiUtils.getNotifications(0, count);
    }

    @Override
    public List<WrappedNotification> getOldData(int count) throws IOException, ApiError {
        return ApiUtils.getNotifications(mData.size(), count);
    }

    @Override
    public void processInitData(List<WrappedNotification> newData) {
        super.processInitData(newData);
        resetUnreadCount();
    }

    @Override
    public void processRefreshData(List<WrappedNotification> newData) {
        super.processRefreshData(newData);
        resetUnreadCount();
    }

    public void refresh() {
        startRefreshTask(false);
    }

    /**
     * Once the notifications are on show, none counts as unread any more. Message calls this when
     * the page is shown; while it is hidden nothing changes.
     */
    public void resetUnreadCount() {
        if (getView() == null || !getView().isShown()) {
            return;
        }
        NotificationsController controller = HighLifeApplication.getApp().getNotificationsController();
        if (controller.getUnreadNotificationsCount() > 0) {
            controller.updateUnreadNotificationsCount(0);
            controller.buildNotificationSyncBroadcast();
        }
    }
}

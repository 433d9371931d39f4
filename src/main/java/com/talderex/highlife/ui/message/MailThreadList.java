package com.talderex.highlife.ui.message;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.controller.NotificationsController;
import com.talderex.highlife.ui.ListBaseFragment;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.utils.Utils;
import com.talderex.model.group.MailThread;

import java.io.IOException;
import java.util.List;

/**
 * The inbox's mail threads, newest mail first. The stored threads show at once and the server's
 * latest page follows; every page from the server goes into the store (DatabaseProvider). A row
 * opens the conversation in MailActivity.
 */
public class MailThreadList extends ListBaseFragment<MailThread> implements ListBaseFragment.ListDataOperatorInterface {

    /** True while the list shows the stored threads and the server has not been asked yet. */
    private boolean mFromStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MailThreadAdapter(getActivity());
        setListDataOperatorInterface(this);
        setEmptyText(getString(R.string.empty_mail_threads));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position - mListView.getHeaderViewsCount();
                if (pos >= 0 && pos < mData.size()) {
                    UIUtils.startSendMailActivity(getActivity(), mData.get(pos).target);
                }
            }
        });
    }

    @Override
    public List<MailThread> getInitData() throws IOException, ApiError {
        List<MailThread> threads = MiscUtils.getDatabaseProvider().getMailThreads(MiscUtils.getCurrentUser().id);
        mFromStore = !threads.isEmpty();
        return threads;
    }

    /**
     * The first page replaces the stored threads.
     */
    @Override
    public List<MailThread> getLatestData(int count) throws IOException, ApiError {
        List<MailThread> threads = ApiUtils.getMailThreads(0, count);
        if (threads != null) {
            Utils.updateMailThreadDataBase(MiscUtils.getCurrentUser(), threads, false);
        }
        return threads;
    }

    /**
     * Further pages are added to the store, which keeps 50 threads at most.
     */
    @Override
    public List<MailThread> getOldData(int count) throws IOException, ApiError {
        List<MailThread> threads = ApiUtils.getMailThreads(mData.size(), count);
        if (threads != null && !threads.isEmpty()) {
            Utils.updateMailThreadDataBase(MiscUtils.getCurrentUser(), threads, true);
        }
        return threads;
    }

    @Override
    public void processInitData(List<MailThread> newData) {
        super.processInitData(newData);
        if (mFromStore) {
            mFromStore = false;
            startRefreshTask(false);
        } else {
            resetUnreadCount();
        }
    }

    @Override
    public void processRefreshData(List<MailThread> newData) {
        super.processRefreshData(newData);
        resetUnreadCount();
    }

    public void refresh() {
        startRefreshTask(false);
    }

    /**
     * Once the threads are on show, no mail counts as unread any more. Message calls this when the
     * page is shown; while it is hidden nothing changes.
     */
    public void resetUnreadCount() {
        if (getView() == null || !getView().isShown()) {
            return;
        }
        NotificationsController controller = HighLifeApplication.getApp().getNotificationsController();
        if (controller.getUnreadMailsCount() > 0) {
            controller.updateUnreadMailsCount(0);
            controller.buildDoumailSyncBroadcast();
        }
    }
}

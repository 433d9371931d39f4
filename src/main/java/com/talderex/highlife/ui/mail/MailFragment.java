/*
 * Supplies and merges the mails of one thread for the list base class, which calls back through
 * the data operator interface for initial, newer and older pages and then onLoadComplete. The
 * target id must be set before any load, since every request uses it. mMinMailID holds the id of
 * the first mail in mData and is sent when fetching newer mail. isRefresh and isInit decide
 * whether updateList jumps to the last row. The activity pushes fresh mail through refresh, which
 * replaces the tail of the list.
 */
package com.talderex.highlife.ui.mail;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.AbsListView;

import com.talderex.api.ApiError;
import com.talderex.highlife.ui.ListBaseFragment;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.Utils;
import com.talderex.model.group.Mail;

import java.io.IOException;
import java.util.List;

import natalya.log.NLog;

public class MailFragment extends ListBaseFragment<Mail> implements ListBaseFragment.ListDataOperatorInterface {

    private static final String TAG = MailFragment.class.getSimpleName();

    private String mTargetID;
    /**
     * Id of the first item of mData, parsed as an integer, or 0 when the list is empty; recomputed
     * in updateList.
     */
    private int mMinMailID;

    private boolean isRefresh;
    private boolean isInit;

    public MailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MailAdapter(getActivity());
        setListDataOperatorInterface(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set before the base class finishes its setup; in normal transcript mode the list follows
        // newly added rows while it is at the bottom.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public List<Mail> getInitData() throws IOException, ApiError {
        // Nothing is loaded at start; the flag is set so that the first onLoadComplete scrolls to
        // the bottom.
        isInit = true;
        return null;
    }

    @Override
    public List<Mail> getLatestData(int count) throws IOException, ApiError {
        NLog.d(TAG, "get latest data, min mail id:" + mMinMailID);
        isRefresh = true;
        // mMinMailID is the anchor for the request, and the load is marked as a refresh so that
        // updateList keeps the scroll position.
        return ApiUtils.getThread(mTargetID, mMinMailID, count);
    }

    @Override
    public List<Mail> getOldData(int count) throws IOException, ApiError {
        return ApiUtils.getLatestThreadMail(mTargetID, count);
    }

    @Override
    public void processRefreshData(List<Mail> newData) {
        // Mails from a refresh go to the front of mData, replacing the entries they overlap.
        if (newData != null && !newData.isEmpty()) updateMails(newData, mData);
    }

    @Override
    public void processLoadMoreData(List<Mail> newData) {
        if (mData != null && newData != null) {
            // Both lists must be present before duplicate mails between them are filtered.
            Utils.filterDuplicateMail(mData, newData);
        }
    }

    @Override
    public void onLoadComplete() {
        super.onLoadComplete();
        updateList();
        // The flags are cleared after updateList has read them, so each load decides the scroll
        // once.
        isRefresh = false;
        isInit = false;
    }

    public void setTargetID(String targetID) {
        mTargetID = targetID;
    }

    public void refresh(List<Mail> data) {
        updateSendMails(data, mData);
        updateList();
    }

    private void updateMails(List<Mail> src, List<Mail> dest) {
        // src must be non-empty, which processRefreshData checks before calling.
        Mail lastMail = src.get(src.size() - 1);
        int index = -1;

        // Finds the first dest entry matching src's last mail. With dest ids [7, 8, 9, 10] and src
        // ending at 9, index is 2, so 7, 8 and 9 are removed and src is inserted in front. With no
        // match, index stays -1 and nothing is removed.
        for (int i = 0; i < dest.size(); i++) {
            if (TextUtils.equals(lastMail.id, dest.get(i).id)) {
                index = i;
                break;
            }
        }
        NLog.d(TAG, "updateMails get index:" + index + ", length:" + src.size());
        // drop the mails up to and including the overlapping one
        for (int i = 0; i <= index; i++) {
            dest.remove(0);
        }
        dest.addAll(0, src);
    }

    private void updateSendMails(List<Mail> src, List<Mail> dest) {
        Mail firstMail = src.get(0);
        int index = dest.size();
        // Searches from the end for src's first mail. With dest ids [10, 11, 12] and src starting
        // at 11, index is 1, so 12 and 11 are removed and src is appended. With no match, index
        // stays dest.size() and src is simply appended.
        for (int i = dest.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(firstMail.id, dest.get(i).id)) {
                index = i;
                break;
            }
        }

        for (int i = dest.size() - 1; i >= index; i--) {
            dest.remove(i);
        }

        dest.addAll(src);
    }

    private void updateList() {
        if (mData.size() > 0) {
            // Mail ids must be numeric strings here, since parseInt throws on any other text.
            mMinMailID = Integer.parseInt(mData.get(0).id);
        } else {
            mMinMailID = 0;
        }

        ((MailAdapter) mAdapter).updateSection(mData);

        // Jumps to the last row after the initial load, older-data loads and pushed mail, but not
        // after a refresh.
        if (!isRefresh || isInit) {
            mListView.setSelection(mAdapter.getCount() - 1);
        }
    }

    public void jumpListViewToBottom() {
        // Scrolls smoothly to the adapter count, one past the last row, so the list settles at the
        // bottom.
        mListView.smoothScrollToPosition(mAdapter.getCount());
    }
}

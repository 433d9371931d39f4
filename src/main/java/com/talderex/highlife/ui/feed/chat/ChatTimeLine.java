/*
 * Shows the chat as a list with newer rows below older ones. The first load and every pull-down
 * refresh each ask ApiUtils.getChatHistory for 20 messages; refresh passes mTopMessageId as its
 * anchor and places the result above the rows already shown. Live messages from
 * Chat.updateTimeLine are added at the bottom. ChatWrappedHelper turns messages into rows, decides
 * which rows show a time, and keeps the full list that mData is rebuilt from.
 */
package com.talderex.highlife.ui.feed.chat;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talderex.api.ApiError;
import com.talderex.highlife.R;
import com.talderex.highlife.model.ChatMessage;
import com.talderex.highlife.model.WrappedChatMessage;
import com.talderex.highlife.ui.ListBaseFragment;
import com.talderex.highlife.utils.ApiUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatTimeLine extends ListBaseFragment<WrappedChatMessage> implements ListBaseFragment.ListDataOperatorInterface {
    /**
     * Id of the last message in the most recent history response, in the order the server returned
     * it. It is read before updateData reverses that list in place.
     */
    private String mTopMessageId;
    private ChatWrappedHelper mChatWrappedHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new ChatTimeLineAdapter(getActivity());
        mChatWrappedHelper = new ChatWrappedHelper();
        setListDataOperatorInterface(this);
        // Only pull-down refresh is enabled, which fits getOldData returning null.
        setListMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

        setEmptyText(getResources().getString(R.string.empty_chat));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mListView != null) {
            // With normal transcript mode the list scrolls to new bottom rows only when it is
            // already showing the bottom.
            mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        }
    }

    @Override
    public List<WrappedChatMessage> getInitData() throws IOException, ApiError {
        List<ChatMessage> messages = ApiUtils.getChatHistory(null, null, String.valueOf(20));

        if (messages != null && !messages.isEmpty()) {
            mTopMessageId = messages.get(messages.size()-1).message.id;
        }
        return mChatWrappedHelper.updateData(messages);
    }

    @Override
    public List<WrappedChatMessage> getLatestData(int count) throws IOException, ApiError {
        List<ChatMessage> messages = ApiUtils.getChatHistory(mTopMessageId, null, String.valueOf(20));

        if (messages != null && !messages.isEmpty()) {
            mTopMessageId = messages.get(messages.size()-1).message.id;
        }
        return mChatWrappedHelper.updateData(messages);
    }

    @Override
    public List<ChatMessage> getOldData(int count) throws IOException, ApiError {
        return null;
    }

    @Override
    public void processRefreshData(List<WrappedChatMessage> newData) {
        if (null == mData || newData == null) return;

        mData.addAll(0, newData);
        // Keeps the previous top row in place: with 20 rows added above, position 20 is the row
        // that was first before.
        setSelection(newData.size());
    }

    @Override
    public void processInitData(List<WrappedChatMessage> newData) {
        if (null == mData || newData == null) return;

        mData.addAll(0, newData);
        // After the first load the last, newest row is selected.
        setSelection(mData.size()-1);
    }

    public void updateTimeLine(ArrayList<ChatMessage> messageList) {
        if (messageList != null && !messageList.isEmpty()) {
            boolean needScroll = false;
            // Whether the user was at the bottom is checked before the data changes, so only a
            // reader already at the bottom is moved down to the new messages.
            if (mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
                needScroll = true;
            }

            if (mData != null) {
                // The helper returns its whole row list, history included, so mData is cleared and
                // refilled to match it rather than appended to.
                List<WrappedChatMessage> messages = mChatWrappedHelper.addChatMessage(messageList);
                mData.clear();
                mData.addAll(messages);
            }

            if (needScroll) {
                scrollToHeader();
            }

            mAdapter.notifyDataSetChanged();
            showListView();
        }
    }

    public ListView getListView() {
        return mListView;
    }

    public void scrollToHeader() {
        // Selects the last row; with no rows this passes -1.
        setSelection(mData.size()-1);
    }
}

/*
 * Turns ChatMessage objects into display rows and decides which rows show a time label. A row gets
 * a label when no earlier time is known or it is more than five minutes after the last labeled
 * time. One running list is kept: history pages are added to the front and live messages to the
 * end. addChatMessage returns that list itself, not a copy.
 */
package com.talderex.highlife.ui.feed.chat;

import android.text.TextUtils;

import com.talderex.highlife.model.ChatMessage;
import com.talderex.highlife.model.WrappedChatMessage;
import com.talderex.highlife.utils.TimeUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ChatWrappedHelper {
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long SHOW_TIME_INTERVAL = 5 * 60 * 1000;

    /**
     * Grows for the helper's whole lifetime; changes to it are synchronized on the list itself.
     */
    private List<WrappedChatMessage> mWrappedMessagesList;

    public ChatWrappedHelper() {
        mWrappedMessagesList = new LinkedList<WrappedChatMessage>();
    }

    public List<WrappedChatMessage> updateData(List<ChatMessage> newMsg) {
        List<WrappedChatMessage> newList = null;

        // Returns null for no messages, which ChatTimeLine's null checks handle.
        if (newMsg == null || newMsg.isEmpty()) return newList;

        // Each page starts without a last time, so its first row is always labeled.
        String lastTime = null;
        newList = new LinkedList<WrappedChatMessage>();

        // Reverses the caller's list in place, and the rows are built in that reversed order.
        Collections.reverse(newMsg);
        for(ChatMessage msg : newMsg) {
            WrappedChatMessage wrappedMsg = new WrappedChatMessage();
            wrappedMsg.msgUser = msg.author;
            wrappedMsg.msgContent = msg.message.content;
            String currentTime = msg.message.createTime;

            // a time label is shown only when the gap to the last shown one exceeds SHOW_TIME_INTERVAL
            if(!TextUtils.isEmpty(lastTime) && TimeUtils.getTimeInterval(currentTime, lastTime) <= SHOW_TIME_INTERVAL) {
                // For example, labels at 10:00 cause 10:03 to get no label (3 minutes), while
                // 10:06 is 6 minutes after 10:00, so it gets a label and becomes the new
                // reference.
                wrappedMsg.isShowTime = false;
            } else {
                wrappedMsg.isShowTime = true;
                lastTime = currentTime;
            }
            wrappedMsg.createTime = currentTime;
            wrappedMsg.msgDate = TimeUtils.getYMD(currentTime);
            wrappedMsg.msgTime = TimeUtils.getHMS(currentTime);

            newList.add(wrappedMsg);
        }

        synchronized(mWrappedMessagesList) {
            // The page goes in front of everything already held, matching ChatTimeLine adding
            // refreshed rows at index 0.
            mWrappedMessagesList.addAll(0, newList);
        }

        return newList;
    }

    public List<WrappedChatMessage> addChatMessage(List<ChatMessage> newMsg) {
        if(mWrappedMessagesList == null) {
            mWrappedMessagesList = new LinkedList<WrappedChatMessage>();
        }
        if (newMsg == null) {
            return mWrappedMessagesList;
        }

        // Live messages are compared against the last row's time, whether or not that row showed
        // its label.
        String lastTime = mWrappedMessagesList.isEmpty() ? null : mWrappedMessagesList.get(mWrappedMessagesList.size() - 1).createTime;
        for(ChatMessage msg : newMsg) {
            WrappedChatMessage wrappedMsg = new WrappedChatMessage();
            wrappedMsg.msgUser = msg.author;
            wrappedMsg.msgContent = msg.message.content;
            String currentTime = msg.message.createTime;

            if(!TextUtils.isEmpty(lastTime) && TimeUtils.getTimeInterval(currentTime, lastTime) <= SHOW_TIME_INTERVAL) {
                wrappedMsg.isShowTime = false;
            } else {
                wrappedMsg.isShowTime = true;
                lastTime = currentTime;
            }

            wrappedMsg.createTime = currentTime;
            wrappedMsg.msgDate = TimeUtils.getYMD(currentTime);
            wrappedMsg.msgTime = TimeUtils.getHMS(currentTime);

            synchronized(mWrappedMessagesList) {
                // Live messages go at the end, below all history.
                mWrappedMessagesList.add(wrappedMsg);
            }
        }
        return mWrappedMessagesList;
    }

}

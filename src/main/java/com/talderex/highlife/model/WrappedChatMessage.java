/*
 * Plain mutable holder for one chat entry's date, time, text, author, creation time and
 * time-display flag.
 */
package com.talderex.highlife.model;

import com.talderex.model.group.User;

public class WrappedChatMessage {
    public String msgDate;
    public String msgTime;
    public String msgContent;
    public boolean isShowTime;
    public User msgUser;
    public String createTime;
}

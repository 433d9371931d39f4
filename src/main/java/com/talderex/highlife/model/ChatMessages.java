/*
 * Holds one page of chat messages: total, count, the id of the first message, the message list and
 * a map of authors by key, filled by Gson and passed through Parcels. The parcel layout is parent
 * data, then three strings, then the list, then the map. The constructor reads in that same order,
 * so both sides must change together.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.talderex.model.group.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMessages extends JData implements Parcelable {

    @Expose
    public String total;
    @Expose
    public String count;
    @Expose
    @SerializedName("start_message_id")
    public String startMessageId;
    @Expose
    public List<Message> messages;
    @Expose
    public HashMap<String, User> authors;

    public ChatMessages() {
    }

    public ChatMessages(Parcel in) {
        super(in);
        String[] data = new String[3];
        in.readStringArray(data);
        total = data[0];
        startMessageId = data[1];
        count = data[2];
        // Empty containers are made first because readList and readMap add into an existing
        // collection; the class loaders let the platform rebuild the Message and User items.
        messages = new ArrayList<Message>(0);
        in.readList(messages, Message.class.getClassLoader());
        authors = new HashMap<String, User>(0);
        in.readMap(authors, User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // startMessageId is written second, between total and count, not in field order; the
        // constructor reads the same slots.
        parcel.writeStringArray(new String[]{total, startMessageId, count});
        parcel.writeList(messages);
        parcel.writeMap(authors);
    }

    public static final Parcelable.Creator<ChatMessages> CREATOR = new Parcelable
            .Creator<ChatMessages>() {
        public ChatMessages createFromParcel(Parcel in) {
            return new ChatMessages(in);
        }

        public ChatMessages[] newArray(int size) {
            return new ChatMessages[size];
        }
    };

    /**
     * A missing messages or authors list counts as empty.
     */
    public String toString() {
        return "ChatMessages{" +
                "count=" + count +
                ", start=" + startMessageId +
                ", total=" + total +
                ", message=" + (messages == null ? 0 : messages.size()) +
                ", author=" + (authors == null ? 0 : authors.size()) +
                "} ";
    }
}

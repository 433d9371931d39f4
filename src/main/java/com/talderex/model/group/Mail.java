/*
 * Represents one message between two users and carries both the ids and the nested User objects of
 * sender and receiver. Its parcel form is a seven-string array followed by the two users, and the
 * constructor reads back exactly that sequence.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One mail of a conversation. published is "yyyy-MM-dd HH:mm:ss", which also sorts as text.
 */
public class Mail extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String status;
    @Expose
    public String title;
    @Expose
    public String content;
    @Expose
    public String published;
    @Expose
    @SerializedName("sender_id")
    public String senderId;
    @Expose
    @SerializedName("receiver_id")
    public String receiverId;
    @Expose
    public User sender;
    @Expose
    public User receiver;

    public Mail() {
    }

    /**
     * Seven strings, then sender, then receiver.
     */
    public Mail(Parcel source) {
        super(source);
        // Seven slots: id, status, title, content, published, senderId, receiverId. Adding a
        // string field means growing this array and the written array together.
        String[] data = new String[7];
        source.readStringArray(data);
        id = data[0];
        status = data[1];
        title = data[2];
        content = data[3];
        published = data[4];
        senderId = data[5];
        receiverId = data[6];
        sender = source.readParcelable(User.class.getClassLoader());
        // Sender is read before receiver because it was written first; swapping the order on only
        // one side would swap the two users.
        receiver = source.readParcelable(User.class.getClassLoader());
    }

    public String toString() {
        return "Mail{" +
                "id=" + id +
                ", status=" + status +
                ", title=" + title +
                ", content=" + content +
                ", published=" + published +
                ", sender_id=" + senderId +
                ", receiver_id=" + receiverId +
                ", sender=" + sender +
                ", receiver=" + receiver +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // All strings go into one array, so null fields travel as null entries and come back as
        // null.
        dest.writeStringArray(new String[]{id, status, title, content, published, senderId,
                receiverId});
        dest.writeParcelable(sender, flags);
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<Mail> CREATOR = new Parcelable.Creator<Mail>() {

        @Override
        public Mail createFromParcel(Parcel source) {
            return new Mail(source);
        }

        @Override
        public Mail[] newArray(int size) {
            return new Mail[size];
        }
    };
}

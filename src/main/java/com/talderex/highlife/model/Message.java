/*
 * Gson model of a single chat message, parcelled as JData's fields followed by one four-string
 * array. The Parcel constructor unpacks the array by position, so writeToParcel and the reader
 * must keep the order id, content, createTime, authorId. Adding a field means changing both sides
 * and the array length 4.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One chat message. authorId keys the authors map of ChatMessages.
 */
public class Message extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String content;
    @Expose
    @SerializedName("create_time")
    public String createTime;
    @Expose
    @SerializedName("author_id")
    public String authorId;

    public Message() {
    }

    public Message(Parcel source) {
        super(source);
        // Sized to what writeToParcel packs, because readStringArray rejects a length mismatch.
        String[] data = new String[4];
        source.readStringArray(data);
        id = data[0];
        content = data[1];
        createTime = data[2];
        authorId = data[3];
    }

    public String toString() {
        // Prints the JSON names of the serialized fields, not the Java names.
        return "Message{" +
                "id=" + id +
                ", content=" + content +
                ", create_time=" + createTime +
                ", author_id=" + authorId +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{id, content, createTime, authorId});
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}

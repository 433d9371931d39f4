/*
 * Gson model holding a User and a Message, also passed around as a Parcelable. The Parcel
 * constructor and writeToParcel must keep the same order: JData's own fields first through super,
 * then author and message. A Parcel is read back strictly in write order.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.talderex.model.group.User;
import com.google.gson.annotations.Expose;

/**
 * A chat message with its author, as pushed ({"author":..,"message":..}) and as ApiUtils builds
 * it from a ChatMessages page.
 */
public class ChatMessage extends JData implements Parcelable {
    @Expose
    public User author;
    @Expose
    public Message message;

    public ChatMessage() {
    }

    /**
     * author, then message (null comes back as null).
     */
    public ChatMessage(Parcel source) {
        super(source);
        // writeParcelable records the class name, so readParcelable needs a class loader that can
        // find User and Message.
        author = source.readParcelable(User.class.getClassLoader());
        message = source.readParcelable(Message.class.getClassLoader());
    }

    public String toString() {
        return "ChatMessage{" +
                "author=" + author +
                ", message=" + message +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(author, flags);
        dest.writeParcelable(message, flags);
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {

        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}

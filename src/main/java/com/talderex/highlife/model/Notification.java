/*
 * Gson model of one notification that carries an optional Topic and Comment, and is Parcelable. It
 * parcels as JData's fields, a three-string array, then topic and comment as nested parcelables.
 * The reader must match this order exactly. A subclass that appends values must call super in both
 * its writer and its Parcel constructor, so its own values come after these.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.talderex.model.group.Comment;
import com.talderex.model.group.Topic;
import com.google.gson.annotations.Expose;

/**
 * A notification about a topic or comment; kind says which. WrappedNotification appends its
 * values after these.
 */
public class Notification extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String start;
    @Expose
    public String kind;
    @Expose
    public Topic topic;
    @Expose
    public Comment comment;

    public Notification() {
    }

    /**
     * Three strings, then topic, then comment (null comes back as null).
     */
    public Notification(Parcel source) {
        super(source);
        // Length 3 must equal the array written in writeToParcel: id, start, kind in that order.
        String[] data = new String[3];
        source.readStringArray(data);
        id = data[0];
        start = data[1];
        kind = data[2];
        // The Topic and Comment class loaders let readParcelable rebuild the nested objects whose
        // class names writeParcelable stored.
        topic = source.readParcelable(Topic.class.getClassLoader());
        comment = source.readParcelable(Comment.class.getClassLoader());
    }

    public String toString() {
        return "Notification{" +
                "id=" + id +
                ", topic=" + topic +
                ", comment=" + comment +
                ", start=" + start +
                ", kind=" + kind +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{id, start, kind});
        dest.writeParcelable(topic, flags);
        dest.writeParcelable(comment, flags);
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {

        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}

/*
 * Holds one page of comments along with the query total. It is parceled as an int followed by a
 * list whose elements use Comment's own parcel format.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of comments, oldest first. total counts all comments of the query, not only this page.
 */
public class Comments extends JData implements Parcelable {
    @Expose
    public int total;
    @Expose
    public List<Comment> comments;

    public Comments() {
    }

    /**
     * total, then the list; a null list comes back empty.
     */
    public Comments(Parcel source) {
        super(source);
        total = source.readInt();
        // readList adds into the list it is given, so the list starts empty; a null list written
        // by writeList reads back as no elements.
        comments = new ArrayList<Comment>(0);
        source.readList(comments, Comment.class.getClassLoader());
    }

    public String toString() {
        return "Comments{total=" + total + ", comments=" + comments + "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(total);
        // writeList writes each Comment as a value tagged with its class, which readList turns
        // back into a Comment using the loader passed in.
        dest.writeList(comments);
    }

    public static final Parcelable.Creator<Comments> CREATOR = new Parcelable.Creator<Comments>() {

        @Override
        public Comments createFromParcel(Parcel source) {
            return new Comments(source);
        }

        @Override
        public Comments[] newArray(int size) {
            return new Comments[size];
        }
    };
}

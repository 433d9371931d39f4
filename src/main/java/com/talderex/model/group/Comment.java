/*
 * Holds one topic comment and passes it between components as a parcel, in a fixed order that the
 * Parcel constructor and writeToParcel must mirror. The author and the quoted comment are nested
 * parcelables, so a chain of quotes is written and read recursively.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A comment on a topic. quoteComment is the comment it quotes, or null.
 */
public class Comment extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String text;
    @Expose
    public String time;
    @Expose
    public User author;
    @Expose
    @SerializedName("quote_comment")
    public Comment quoteComment;

    public Comment() {
    }

    /**
     * Three strings, then author, then quoteComment (each null comes back as null).
     */
    public Comment(Parcel source) {
        super(source);
        // The array length must equal the 3 that writeToParcel wrote; readStringArray fills the
        // array in place and throws on a different count.
        String[] data = new String[3];
        source.readStringArray(data);
        id = data[0];
        text = data[1];
        time = data[2];
        author = source.readParcelable(User.class.getClassLoader());
        // Comment's own loader is used for the quote, which may itself quote another comment.
        quoteComment = source.readParcelable(Comment.class.getClassLoader());
    }

    public String toString() {
        return "Comment{" +
                "id=" + id +
                ", text=" + text +
                ", time=" + time +
                ", author=" + author +
                ", quote_comment=" + quoteComment +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Changing this order or count means changing the constructor above in the same way.
        dest.writeStringArray(new String[]{id, text, time});
        dest.writeParcelable(author, flags);
        dest.writeParcelable(quoteComment, flags);
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {

        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}

/*
 * Describes a group topic with its text, counters, flags, author, group and photos, and passes it
 * between components as a parcel. The parcel holds five strings, the comment count, a two-element
 * boolean array, the nested author and group, and the photo list, and the constructor reads
 * exactly that sequence back. content refers to photos by seqId through its placeholders, so each
 * Photo must keep its seqId for the text to be matched with its images.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A topic of the group. content holds a "<图片N>" placeholder for each photo, N being the photo's
 * seqId. author and photos are never null in what the server sends.
 */
public class Topic extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String title;
    @Expose
    public String content;
    @Expose
    public String created;
    @Expose
    public String updated;
    @Expose
    @SerializedName("comments_count")
    public int commentsCount;
    @Expose
    public boolean liked;
    @Expose
    public boolean locked;
    @Expose
    public User author;
    @Expose
    public Group group;
    @Expose
    public List<Photo> photos;

    public Topic() {
    }

    /**
     * Five strings, commentsCount, {liked, locked}, author, group, then photos. A null photo list
     * comes back empty.
     */
    public Topic(Parcel source) {
        super(source);
        // Slots are id, title, content, created, updated, in the order writeToParcel uses.
        String[] data = new String[5];
        source.readStringArray(data);
        id = data[0];
        title = data[1];
        content = data[2];
        created = data[3];
        updated = data[4];
        commentsCount = source.readInt();
        // Both flags travel in one boolean array; readBooleanArray needs the length to match the 2
        // that were written, or it throws.
        boolean[] flags = new boolean[2];
        source.readBooleanArray(flags);
        liked = flags[0];
        locked = flags[1];
        author = source.readParcelable(User.class.getClassLoader());
        // Group carries its owner User, so a topic parcel nests two users: the author and the
        // group's owner.
        group = source.readParcelable(Group.class.getClassLoader());
        // readList appends into this list, so it is created empty first.
        photos = new ArrayList<Photo>(0);
        source.readList(photos, Photo.class.getClassLoader());
    }

    public String toString() {
        return "Topic{" +
                "id=" + id +
                ", title=" + title +
                ", content=" + content +
                ", created=" + created +
                ", updated=" + updated +
                ", comments_count=" + commentsCount +
                ", liked=" + liked +
                ", locked=" + locked +
                ", author=" + author +
                ", group=" + group +
                ", photos=" + photos +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{id, title, content, created, updated});
        dest.writeInt(commentsCount);
        // Index 0 is liked and index 1 is locked; the constructor reads them by these positions.
        dest.writeBooleanArray(new boolean[]{liked, locked});
        dest.writeParcelable(author, flags);
        dest.writeParcelable(group, flags);
        // Each Photo is written as a class-tagged value and rebuilt with Photo's loader in the
        // constructor.
        dest.writeList(photos);
    }

    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {

        @Override
        public Topic createFromParcel(Parcel source) {
            return new Topic(source);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    /**
     * An image of a topic: alt is its URL, seqId the N of its "<图片N>" placeholder.
     */
    public static class Photo extends JData implements Parcelable {
        @Expose
        public String alt;
        @Expose
        @SerializedName("seq_id")
        public String seqId;

        public Photo() {
        }

        public Photo(Parcel source) {
            super(source);
            // Two slots, alt then seqId, as written in writeToParcel below.
            String[] data = new String[2];
            source.readStringArray(data);
            alt = data[0];
            seqId = data[1];
        }

        public String toString() {
            return "Photo{alt=" + alt + ", seq_id=" + seqId + "}";
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // This order must match data[0] and data[1] in the constructor above.
            dest.writeStringArray(new String[]{alt, seqId});
        }

        public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {

            @Override
            public Photo createFromParcel(Parcel source) {
                return new Photo(source);
            }

            @Override
            public Photo[] newArray(int size) {
                return new Photo[size];
            }
        };
    }
}

/*
 * Holds four on/off notification settings, filled by Gson from snake_case JSON keys and passed
 * through Parcels. Parent state goes first, then the four flags as one boolean array in a fixed
 * order that the constructor and writeToParcel share. An equals overload compares two statuses
 * flag by flag.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArteryStatus extends JData implements Parcelable {
    @Expose
    @SerializedName("notification_doumail")
    public boolean notificationDoumail;
    @Expose
    @SerializedName("notification_topic_comment")
    public boolean notificationTopicComment;
    @Expose
    @SerializedName("notification_topic_quote_comment")
    public boolean notificationTopicQuoteComment;
    @Expose
    @SerializedName("notification_topic_like")
    public boolean notificationTopicLike;

    public ArteryStatus() {
    }

    public ArteryStatus(Parcel source) {
        super(source);
        boolean data[] = new boolean[4];
        // The array must have four slots to match the written array; indexes 0 to 3 map to
        // doumail, topic comment, quote comment and like, the same order writeToParcel uses.
        source.readBooleanArray(data);
        notificationDoumail = data[0];
        notificationTopicComment = data[1];
        notificationTopicQuoteComment = data[2];
        notificationTopicLike = data[3];
    }

    public String toString() {
        return String.format("{'notificationDoumail':'%s', 'notificationTopicComment':'%s', " +
                        "'notificationTopicQuoteComment':'%s', 'notificationTopicLike':'%s'}",
                notificationDoumail, notificationTopicComment, notificationTopicQuoteComment,
                notificationTopicLike);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(new boolean[]{notificationDoumail, notificationTopicComment,
                notificationTopicQuoteComment, notificationTopicLike});
    }

    /**
     * Returns true only when the argument is non-null and all four flags match, so a null argument
     * gives false rather than throwing. Because the parameter is typed ArteryStatus, overload
     * resolution picks this method only when the caller's static type is ArteryStatus.
     */
    public boolean equals(ArteryStatus arteryStatus) {
        return arteryStatus != null && arteryStatus.notificationTopicLike == notificationTopicLike &&
                arteryStatus.notificationTopicQuoteComment == notificationTopicQuoteComment &&
                arteryStatus.notificationTopicComment == notificationTopicComment &&
                arteryStatus.notificationDoumail == notificationDoumail;
    }

    public static final Creator<ArteryStatus> CREATOR = new Creator<ArteryStatus>() {

        @Override
        public ArteryStatus createFromParcel(Parcel source) {
            return new ArteryStatus(source);
        }

        @Override
        public ArteryStatus[] newArray(int size) {
            return new ArteryStatus[size];
        }
    };
}

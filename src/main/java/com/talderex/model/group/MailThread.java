/*
 * Summarises a conversation with one other user: who it is, how many mails are unread and the
 * latest mail. It parcels three strings, the unread count, the target user and the last mail, and
 * reads them back in that order. lastMail nests the full Mail parcel format, including its two
 * users.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The summary of a conversation with target. unread_count keeps its JSON name as the Java name.
 */
public class MailThread extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String type;
    @Expose
    @SerializedName("target_id")
    public String targetId;
    @Expose
    public int unread_count;
    @Expose
    public User target;
    @Expose
    @SerializedName("last_mail")
    public Mail lastMail;

    public MailThread() {
    }

    /**
     * Three strings, unread_count, target, then lastMail (null comes back as null).
     */
    public MailThread(Parcel source) {
        super(source);
        String[] data = new String[3];
        source.readStringArray(data);
        id = data[0];
        type = data[1];
        targetId = data[2];
        // The int comes right after the array, just as writeToParcel writes it.
        unread_count = source.readInt();
        target = source.readParcelable(User.class.getClassLoader());
        // lastMail is read with Mail's loader; a null written by writeParcelable comes back as
        // null here.
        lastMail = source.readParcelable(Mail.class.getClassLoader());
    }

    public String toString() {
        return "MailThread{" +
                "id=" + id +
                ", type=" + type +
                ", target_id=" + targetId +
                ", unread_count=" + unread_count +
                ", target=" + target +
                ", last_mail=" + lastMail +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order id, type, targetId must match data[0] to data[2] in the constructor.
        dest.writeStringArray(new String[]{id, type, targetId});
        dest.writeInt(unread_count);
        dest.writeParcelable(target, flags);
        dest.writeParcelable(lastMail, flags);
    }

    public static final Parcelable.Creator<MailThread> CREATOR = new Parcelable.Creator<MailThread>() {

        @Override
        public MailThread createFromParcel(Parcel source) {
            return new MailThread(source);
        }

        @Override
        public MailThread[] newArray(int size) {
            return new MailThread[size];
        }
    };
}

/*
 * Holds one notification message (its type, its text and the target user's id), filled by Gson
 * from the exposed fields and passed between Android components as a Parcelable. The parent's
 * parcel data is written and read first, then the three strings as one array, so the constructor
 * and writeToParcel must keep the same order.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArteryNotificationMessage extends JData implements Parcelable {
    @Expose
    public String type;
    @Expose
    public String message;
    @Expose
    @SerializedName("target_user_id")
    public String targetUserId;

    public ArteryNotificationMessage() {
    }

    public ArteryNotificationMessage(Parcel source) {
        super(source);
        String[] data = new String[3];
        // readStringArray fills the given array and needs it to be as long as the array that was
        // written; the slots are type, message, targetUserId, matching writeToParcel.
        source.readStringArray(data);
        type = data[0];
        message = data[1];
        targetUserId = data[2];
    }

    public String toString() {
        return String
                .format("{'type':'%s', 'message':'%s', 'targetUserId':'%s'}", type,
                        message, targetUserId);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{type, message, targetUserId});
    }

    public static final Creator<ArteryNotificationMessage> CREATOR = new
            Creator<ArteryNotificationMessage>() {

                @Override
                public ArteryNotificationMessage createFromParcel(Parcel source) {
                    return new ArteryNotificationMessage(source);
                }

                @Override
                public ArteryNotificationMessage[] newArray(int size) {
                    return new ArteryNotificationMessage[size];
                }
            };
}

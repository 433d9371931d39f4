/*
 * Adds a read-state string, isReaded, to a Notification and carries it through Gson and Parcels.
 * The parent's parcel data is read and written first, then a one-element string array holding
 * isReaded.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class WrappedNotification extends Notification {
    @Expose
    public String isReaded;

    public WrappedNotification() {
    }

    public WrappedNotification(Parcel source) {
        super(source);
        String[] data = new String[1];
        // The array length must be one to match writeToParcel, because readStringArray rejects a
        // length that differs from the written array.
        source.readStringArray(data);
        isReaded = data[0];
    }

    public String toString() {
        // Prints the inherited id, topic, comment, start and kind, then isReaded, under the label
        // Notification.
        return "Notification{" +
                "id='" + id + '\'' +
                ", topic=" + topic +
                ", comment=" + comment +
                ", start=" + start +
                ", kind=" + kind +
                ", isReaded=" + isReaded +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{
                isReaded
        });
    }

    public static final Parcelable.Creator<WrappedNotification> CREATOR = new
            Parcelable.Creator<WrappedNotification>() {

                @Override
                public WrappedNotification createFromParcel(Parcel source) {
                    return new WrappedNotification(source);
                }

                @Override
                public WrappedNotification[] newArray(int size) {
                    return new WrappedNotification[size];
                }
            };
}

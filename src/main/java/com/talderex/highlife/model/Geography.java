/*
 * Gson model of a position and its update time, also Parcelable. writeToParcel and the Parcel
 * constructor pair up by order: JData's fields, then one two-element string array, then the long.
 * Changing one side without the other shifts every later read.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A user's last known place. latitude and longitude are decimal strings; updateLocationTime is
 * epoch milliseconds.
 */
public class Geography extends JData implements Parcelable {
    @Expose
    public String latitude;
    @Expose
    public String longitude;
    @Expose
    @SerializedName("update_location_time")
    public long updateLocationTime;

    public Geography() {
    }

    /**
     * Two strings, then updateLocationTime.
     */
    public Geography(Parcel source) {
        super(source);
        // readStringArray fills an array of the caller's size and fails when the written length
        // differs, so this 2 must match the two values packed in writeToParcel.
        String[] data = new String[2];
        source.readStringArray(data);
        latitude = data[0];
        longitude = data[1];
        updateLocationTime = source.readLong();
    }

    public String toString() {
        return "Geography{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", update_location_time=" + updateLocationTime +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Coordinates stay strings end to end and nothing here parses them, so a null latitude is
        // written and read back as null.
        dest.writeStringArray(new String[]{latitude, longitude});
        dest.writeLong(updateLocationTime);
    }

    public static final Parcelable.Creator<Geography> CREATOR = new Parcelable.Creator<Geography>() {

        @Override
        public Geography createFromParcel(Parcel source) {
            return new Geography(source);
        }

        @Override
        public Geography[] newArray(int size) {
            return new Geography[size];
        }
    };
}

/*
 * Adds a distance string to a UserProfile and carries it through Gson and Parcels. Its parcel data
 * is the whole UserProfile layout followed by a one-element string array, so the super calls must
 * run first in both directions.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class WrappedNeighbours extends UserProfile {
    @Expose
    public String distance;

    public WrappedNeighbours() {
    }

    public WrappedNeighbours(Parcel source) {
        super(source);
        // A one-slot array matches the one-element array that writeToParcel writes, since
        // readStringArray needs equal lengths.
        String[] data = new String[1];
        source.readStringArray(data);
        distance = data[0];
    }

    public String toString() {
        // Repeats UserProfile's fields and adds distance at the end.
        return "{" +
                "alt " + alt +
                ", created: " + created +
                ", locaName: " + locName +
                ", description: " + description +
                ", gender: " + gender +
                ", birthday: " + birthday +
                ", show_birthday: " + showBirthday +
                ", avatar: " + this.avatar +
                ", large_avatar: " + this.largeAvatar +
                ", update_location_time: " + updateLocationTime +
                ", id: " + this.id +
                ", name:" + this.name +
                ", distance:" + distance +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{distance});
    }

    public static final Parcelable.Creator<WrappedNeighbours> CREATOR = new Parcelable.Creator<WrappedNeighbours>() {

        @Override
        public WrappedNeighbours createFromParcel(Parcel source) {
            return new WrappedNeighbours(source);
        }

        @Override
        public WrappedNeighbours[] newArray(int size) {
            return new WrappedNeighbours[size];
        }
    };

}

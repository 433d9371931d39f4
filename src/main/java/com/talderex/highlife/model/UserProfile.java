/*
 * Extends the group User with profile text, gender and birthday fields and the time of the last
 * location update, so one object carries both the base user and these extras through JSON and
 * Parcels. User's parcel data comes first, then four strings as one array, then the time as a
 * long. Subclasses such as WrappedNeighbours append their own data after this.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.group.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile extends User {

    @Expose
    public String description;
    @Expose
    public String gender;
    @Expose
    public String birthday;
    @Expose
    @SerializedName("show_birthday")
    public String showBirthday;
    @Expose
    @SerializedName("update_location_time")
    public long updateLocationTime;

    public UserProfile() {
    }

    public UserProfile(Parcel source) {
        super(source);
        // The four slots are description, gender, birthday and showBirthday, in the order
        // writeToParcel writes them; the long is read after the array because it is written after
        // it.
        String[] data = new String[4];
        source.readStringArray(data);
        description = data[0];
        gender = data[1];
        birthday = data[2];
        showBirthday = data[3];
        updateLocationTime = source.readLong();
    }

    public String toString() {
        // Mixes the fields inherited from User (alt, created, locName, avatar, largeAvatar, id,
        // name) with this class's own fields.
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
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{description, gender, birthday, showBirthday});
        dest.writeLong(updateLocationTime);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {

        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}

/*
 * Holds a user's profile text, avatar links, ban and suicide flags as strings, and a nested
 * Geography, filled by Gson and passed through Parcels. After the parent's data, ten strings
 * travel as one array and the Geography follows as a nested Parcelable. The string slot order
 * differs from the field order, so the constructor and writeToParcel must list the same sequence.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeoUser extends JData implements Parcelable {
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
    public String avatar;
    @Expose
    @SerializedName("large_avatar")
    public String largeAvatar;
    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public Geography geography;
    @Expose
    @SerializedName("is_banned")
    public String isBanned;
    @Expose
    @SerializedName("is_suicide")
    public String isSuicide;

    public GeoUser() {
    }

    public GeoUser(Parcel source) {
        super(source);
        // The ten slots are description, gender, isSuicide, birthday, showBirthday, avatar,
        // isBanned, largeAvatar, id, name; writeToParcel uses the same order.
        String[] data = new String[10];
        source.readStringArray(data);
        description = data[0];
        gender = data[1];
        isSuicide = data[2];
        birthday = data[3];
        showBirthday = data[4];
        avatar = data[5];
        isBanned = data[6];
        largeAvatar = data[7];
        id = data[8];
        name = data[9];
        // Geography is read after the string array, matching writeToParcel, and its class loader
        // is used to rebuild it; a null written there comes back as null.
        geography = source.readParcelable(Geography.class.getClassLoader());
    }

    public String toString() {
        return "{" +
                "geography: " + geography +
                "description: " + description +
                "gender: " + gender +
                "birthday: " + birthday +
                "show_birthday: " + showBirthday +
                "avatar: " + avatar +
                "isBanned" + isBanned +
                "isSuicide" + isSuicide +
                "id: " + id +
                "name: " + name +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{description, gender, isSuicide, birthday,
                showBirthday, avatar, isBanned, largeAvatar, id, name});
        dest.writeParcelable(geography, flags);
    }

    public static final Creator<GeoUser> CREATOR = new Creator<GeoUser>() {

        @Override
        public GeoUser createFromParcel(Parcel source) {
            return new GeoUser(source);
        }

        @Override
        public GeoUser[] newArray(int size) {
            return new GeoUser[size];
        }
    };
}

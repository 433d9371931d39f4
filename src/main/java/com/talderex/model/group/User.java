/*
 * Holds a user's identity, names, avatars and location as strings, and parcels them as one
 * eight-string array. Subclasses add their own values after this array, so their constructors must
 * call this one first to consume exactly eight strings.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An account. id is the numeric user id as a string, the same value as Session.userId. Subclasses
 * (UserProfile and below) append their parcel values after these.
 */
public class User extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String uid;
    @Expose
    public String name;
    @Expose
    public String avatar;
    @Expose
    @SerializedName("large_avatar")
    public String largeAvatar;
    @Expose
    public String alt;
    @Expose
    public String created;
    @Expose
    @SerializedName("loc_name")
    public String locName;

    public User() {
    }

    /**
     * Eight strings in field order. writeToParcel must keep the length and the order.
     */
    public User(Parcel source) {
        super(source);
        // Eight slots: id, uid, name, avatar, largeAvatar, alt, created, locName. readStringArray
        // throws if the written length differs.
        String[] data = new String[8];
        source.readStringArray(data);
        id = data[0];
        uid = data[1];
        name = data[2];
        avatar = data[3];
        largeAvatar = data[4];
        alt = data[5];
        created = data[6];
        locName = data[7];
    }

    public String toString() {
        return "User{" +
                "id=" + id +
                ", uid=" + uid +
                ", name=" + name +
                ", avatar=" + avatar +
                ", large_avatar=" + largeAvatar +
                ", alt=" + alt +
                ", created=" + created +
                ", loc_name=" + locName +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Every field is a string, so one array covers the whole class, and null fields are
        // carried as null entries.
        dest.writeStringArray(new String[]{id, uid, name, avatar, largeAvatar, alt, created,
                locName});
    }

    /**
     * Other models read users with readParcelable and User's loader. The class name written by
     * writeParcelable picks either this CREATOR or a subclass's.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}

/*
 * Carries a group and the caller's membership role, and flattens it into a parcel as a string
 * array, the member count and the owner. memberRole stays the string code the server sends, so
 * checks against it are string comparisons.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The group, with the caller's role in it: "1000" not joined, "1001" member, "1002" admin,
 * "1004" banned.
 */
public class Group extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public String desc;
    @Expose
    public String created;
    @Expose
    @SerializedName("member_role")
    public String memberRole;
    @Expose
    @SerializedName("member_count")
    public int memberCount;
    @Expose
    public User owner;

    public Group() {
    }

    /**
     * Five strings, then memberCount, then owner (null comes back as null).
     */
    public Group(Parcel source) {
        super(source);
        // Five slots, in the same order as the array built in writeToParcel: id, name, desc,
        // created, memberRole. readStringArray throws if the written length differs.
        String[] data = new String[5];
        source.readStringArray(data);
        id = data[0];
        name = data[1];
        desc = data[2];
        created = data[3];
        memberRole = data[4];
        // memberCount follows the strings, matching the writeInt that comes after
        // writeStringArray.
        memberCount = source.readInt();
        owner = source.readParcelable(User.class.getClassLoader());
    }

    public String toString() {
        return "Group{" +
                "id=" + id +
                ", name=" + name +
                ", desc=" + desc +
                ", created=" + created +
                ", member_role=" + memberRole +
                ", member_count=" + memberCount +
                ", owner=" + owner +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{id, name, desc, created, memberRole});
        dest.writeInt(memberCount);
        // writeParcelable records the owner's class name, so a User subclass is restored through
        // its own CREATOR on read.
        dest.writeParcelable(owner, flags);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {

        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}

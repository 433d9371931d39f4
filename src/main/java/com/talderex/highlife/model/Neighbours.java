/*
 * Holds one page of nearby users (a count, a start offset and a list of GeoUser), filled by Gson
 * and passed through Parcels. The parent's data goes first, then the two strings, then the list.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Neighbours extends JData implements Parcelable {
    @Expose
    public String count;
    @Expose
    public String start;
    @Expose
    public List<GeoUser> users;

    public Neighbours() {
    }

    public Neighbours(Parcel in) {
        super(in);
        String[] data = new String[2];
        in.readStringArray(data);
        count = data[0];
        start = data[1];
        // readList adds into the list it is given, so an empty one is made first; GeoUser's class
        // loader lets each item be rebuilt through its CREATOR.
        users = new ArrayList<GeoUser>(0);
        in.readList(users, GeoUser.class.getClassLoader());
    }

    /**
     * Prints the whole user list through each GeoUser's toString.
     */
    public String toString() {
        return "neighbours{" +
                "count=" + count +
                ", start=" + start +
                ", uses=" + users +
                "} ";
    }

    public void writeToParcel(Parcel out, int flag) {
        super.writeToParcel(out, flag);
        out.writeStringArray(new String[]{count, start});
        out.writeList(users);
    }

    public static final Parcelable.Creator<Neighbours> CREATOR = new Parcelable
            .Creator<Neighbours>() {
        public Neighbours createFromParcel(Parcel in) {
            return new Neighbours(in);
        }

        public Neighbours[] newArray(int size) {
            return new Neighbours[size];
        }
    };
}

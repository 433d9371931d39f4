/*
 * Wraps one page of topics and parcels it as a single list whose elements use Topic's own format.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of topics. The server always sends the list, possibly empty.
 */
public class Topics extends JData implements Parcelable {
    @Expose
    public List<Topic> topics;

    public Topics() {
    }

    /**
     * Only the list; a null list comes back empty.
     */
    public Topics(Parcel source) {
        super(source);
        // readList appends into the list it is given, so the list is created empty first.
        topics = new ArrayList<Topic>(0);
        source.readList(topics, Topic.class.getClassLoader());
    }

    public String toString() {
        return "Topics{topics=" + topics + "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each Topic is written with its class name, which readList uses with Topic's loader to
        // rebuild it.
        dest.writeList(topics);
    }

    public static final Parcelable.Creator<Topics> CREATOR = new Parcelable.Creator<Topics>() {

        @Override
        public Topics createFromParcel(Parcel source) {
            return new Topics(source);
        }

        @Override
        public Topics[] newArray(int size) {
            return new Topics[size];
        }
    };
}

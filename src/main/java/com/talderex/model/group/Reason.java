/*
 * Holds the two lists of report reasons, one for topics and one for comments, each a list of id
 * and label pairs. Both lists are parceled with writeList, so each Item goes through its own
 * string-array format. Screens that take the label from one list and the id from the other at the
 * same index rely on the server keeping both lists aligned; nothing here checks that.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The report reasons. Some screens label the list from report_topic_reasons and take the id from
 * report_comment_reasons at the same index, so the server sends both with the same ids in the
 * same order.
 */
public class Reason extends JData implements Parcelable {
    @Expose
    public List<Item> report_topic_reasons;
    @Expose
    public List<Item> report_comment_reasons;

    public Reason() {
    }

    /**
     * The topic list, then the comment list; null lists come back empty.
     */
    public Reason(Parcel source) {
        super(source);
        // Each list starts empty because readList appends into it. The comment list must be read
        // second to match the write order.
        report_topic_reasons = new ArrayList<Item>(0);
        source.readList(report_topic_reasons, Item.class.getClassLoader());
        report_comment_reasons = new ArrayList<Item>(0);
        source.readList(report_comment_reasons, Item.class.getClassLoader());
    }

    public String toString() {
        return "Reason{" +
                "report_topic_reasons=" + report_topic_reasons +
                ", report_comment_reasons=" + report_comment_reasons +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(report_topic_reasons);
        dest.writeList(report_comment_reasons);
    }

    public static final Parcelable.Creator<Reason> CREATOR = new Parcelable.Creator<Reason>() {

        @Override
        public Reason createFromParcel(Parcel source) {
            return new Reason(source);
        }

        @Override
        public Reason[] newArray(int size) {
            return new Reason[size];
        }
    };

    /**
     * One reason: id is sent back with a report, value is the label shown.
     */
    public static class Item extends JData implements Parcelable {
        /**
         * Item calls up to JData like the outer models do, and the empty base part adds nothing to
         * its parcel.
         */
        @Expose
        public String id;
        @Expose
        public String value;

        public Item() {
        }

        public Item(Parcel source) {
            super(source);
            // Two slots, id then value, mirroring writeToParcel below; a different written length
            // makes readStringArray throw.
            String[] data = new String[2];
            source.readStringArray(data);
            id = data[0];
            value = data[1];
        }

        public String toString() {
            return "Item{id=" + id + ", value=" + value + "}";
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Only these two strings are written; Item appends nothing after them.
            dest.writeStringArray(new String[]{id, value});
        }

        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {

            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}

/*
 * Wraps the single topic returned after creating or editing one, and parcels it as one nested
 * Topic.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

/**
 * The answer to creating or editing a topic: {"topic": Topic}.
 */
public class SingleTopic extends JData implements Parcelable {
    @Expose
    public Topic topic;

    public SingleTopic() {
    }

    public SingleTopic(Parcel source) {
        super(source);
        // Topic's loader lets readParcelable find Topic.CREATOR; a null topic written below reads
        // back as null.
        topic = source.readParcelable(Topic.class.getClassLoader());
    }

    public String toString() {
        return "SingleTopic{topic=" + topic + "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The whole Topic parcel, with its author, group and photos, is nested here.
        dest.writeParcelable(topic, flags);
    }

    public static final Parcelable.Creator<SingleTopic> CREATOR = new Parcelable.Creator<SingleTopic>() {

        @Override
        public SingleTopic createFromParcel(Parcel source) {
            return new SingleTopic(source);
        }

        @Override
        public SingleTopic[] newArray(int size) {
            return new SingleTopic[size];
        }
    };
}

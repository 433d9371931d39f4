/*
 * Root of the model classes. It gives them one shared Gson instance for JSON and an empty
 * Parcelable base, whose constructor and writeToParcel subclasses call before handling their own
 * fields.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Base of every model. It has no instance fields, so its part of a parcel is empty and Gson sees
 * only the subclass's @Expose fields. It is deliberately not Serializable: putExtra(String, model)
 * would otherwise be ambiguous.
 */
public class JData implements Parcelable {

    /**
     * The one Gson configuration of the app: only @Expose fields. HighLifeApi.getGson() returns this
     * instance, so whatever jsonString() writes reads back with it.
     */
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public JData() {
    }

    /**
     * Reads nothing, matching writeToParcel, so a subclass's first read lands on its own first
     * written value.
     */
    public JData(Parcel source) {
    }

    public static Gson getGson() {
        return GSON;
    }

    public String jsonString() {
        return GSON.toJson(this);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no special objects such as file descriptors; every
        // model inherits this.
        return 0;
    }

    /**
     * Writes nothing. Subclasses call it first and then write their own values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

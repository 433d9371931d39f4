/*
 * Gson model of one photo record, also Parcelable. It parcels JData's fields and then a single
 * array of id, url and iconUrl, which the Parcel constructor reads back by index. Both sides must
 * list the three strings in the same order, and the reader's array must stay sized 3.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An album photo. url is the full image and iconUrl its thumbnail, both absolute.
 */
public class Photo extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String url;
    @Expose
    @SerializedName("icon_url")
    public String iconUrl;

    public Photo() {
    }

    public Photo(Parcel source) {
        super(source);
        String[] data = new String[3];
        source.readStringArray(data);
        id = data[0];
        url = data[1];
        iconUrl = data[2];
    }

    public String toString() {
        // Prints the JSON key icon_url rather than the field name.
        return "Photo{" +
                "id=" + id +
                ", url=" + url +
                ", icon_url=" + iconUrl +
                "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{id, url, iconUrl});
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {

        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}

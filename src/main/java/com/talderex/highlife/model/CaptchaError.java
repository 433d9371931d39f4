/*
 * Describes a captcha challenge carried in a server error: whether one is needed, its token, its
 * image URL and an error code, filled by Gson and passed through Parcels. Its one constructor
 * reads from a Parcel after the parent has read its own fields.
 */
package com.talderex.highlife.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CaptchaError extends JData implements Parcelable {

    @Expose
    @SerializedName("need_captcha")
    public String needCaptcha;
    @Expose
    @SerializedName("captcha_token")
    public String captchaToken;
    @Expose
    @SerializedName("captcha_url")
    public String captchaUrl;
    @Expose
    public String code;

    public CaptchaError(Parcel source) {
        super(source);
        String data[] = new String[4];
        // Slot order is needCaptcha, captchaToken, code, captchaUrl, with code before the URL both
        // here and in writeToParcel, so the two must change together; the array must be four long.
        source.readStringArray(data);
        needCaptcha = data[0];
        captchaToken = data[1];
        code = data[2];
        captchaUrl = data[3];
    }

    public String getCaptchaToken() {
        return captchaToken;
    }

    public String getCaptchaUrl() {
        return captchaUrl;
    }

    /**
     * Prints the token, URL and code, and leaves needCaptcha out.
     */
    public String toString() {
        return "CaptchaError {" + ", captcha_token '" + captchaToken + "', captcha_url " +
                "'" + captchaUrl + "', code " + code + "'" + "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{needCaptcha, captchaToken, code, captchaUrl});
    }

    public static final Creator<CaptchaError> CREATOR = new
            Creator<CaptchaError>() {

                @Override
                public CaptchaError createFromParcel(Parcel source) {
                    return new CaptchaError(source);
                }

                @Override
                public CaptchaError[] newArray(int size) {
                    return new CaptchaError[size];
                }
            };
}

/*
 * An exception for one failed API answer, holding its HTTP status, the numeric code read from its
 * body, and the raw body text. HighLifeApi.request builds one for every status outside 200–299.
 */
package com.talderex.api;

/**
 * A non-2xx answer of the API: status is the HTTP status, code the "code" of the JSON body (0 when
 * the body has none) and getJson() the raw body, which a captcha error carries its token and URL
 * in. Transport failures are not ApiErrors; they stay IOExceptions.
 */
public class ApiError extends Exception {
    public int status;
    public int code;
    private String mJson;

    public ApiError(int status, int code, String json) {
        // The message joins all three parts, so a logged trace shows the whole answer, e.g. "HTTP
        // 503, code 0: " for an empty body.
        super("HTTP " + status + ", code " + code + ": " + json);
        this.status = status;
        this.code = code;
        mJson = json;
    }

    public String getJson() {
        return mJson;
    }
}

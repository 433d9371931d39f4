/*
 * Sends one HTTP request per call and returns the body text of a 2xx answer. The public verbs
 * build either a URL-encoded query, a form body or a multipart body, and all funnel into request.
 * request adds the bearer token, reads the answer or error stream, and turns a non-2xx status into
 * an ApiError carrying the body's code. The session is cached in mSession under the instance lock
 * and loaded lazily from Session.get.
 */
package com.talderex.highlife.api;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.api.ApiError;
import com.talderex.highlife.R;
import com.talderex.model.JData;
import com.talderex.model.Session;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The HTTP side of the API. Paths are relative to the resource api_base_url. Parameters are given
 * as name/value pairs; a pair whose value is null is left out. Every call carries the current
 * session's token as "Authorization: Bearer", except the calls that make a session. A non-2xx
 * answer becomes an ApiError; failures of the connection itself stay the java.net IOExceptions.
 */
public class HighLifeApi {
    /**
     * Connecting may take up to 15 s; each read waits up to 30 s.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final String CHARSET = "UTF-8";

    private final Context mContext;
    private final String mBaseUrl;
    /**
     * Guarded by this; read only through getSession so a restart reloads it from storage.
     */
    private Session mSession;

    public HighLifeApi(Context context) {
        mContext = context;
        mBaseUrl = context.getString(R.string.api_base_url);
    }

    /**
     * Reads and writes only @Expose fields; the same instance that JData.jsonString() uses.
     */
    public Gson getGson() {
        return JData.getGson();
    }

    /**
     * The session in use, loaded from storage on first use after a restart. Null when signed out.
     */
    public synchronized Session getSession() {
        // A null from Session.get leaves the field null, so every later call asks storage again
        // until a session exists.
        if (mSession == null) {
            mSession = Session.get(mContext);
        }
        return mSession;
    }

    public synchronized void setSession(Session session) {
        mSession = session;
    }

    public String get(String path, String... params) throws ApiError, IOException {
        // For example, get("users", "q", "a b", "page", null) requests "users?q=a+b", because the
        // null-valued page pair is skipped.
        return request("GET", path + query(params), null, null, token());
    }

    public String post(String path, String... params) throws ApiError, IOException {
        return request("POST", path, form(params), "application/x-www-form-urlencoded", token());
    }

    /**
     * A POST sent without the session token, for the calls that make a session.
     */
    public String postAnonymous(String path, String... params) throws ApiError, IOException {
        return request("POST", path, form(params), "application/x-www-form-urlencoded", null);
    }

    /**
     * Ends the given session on the server (POST auth/logout with its token).
     */
    public void revoke(Session session) throws ApiError, IOException {
        // Uses the given session's token, not the current one, so it still works after
        // setSession(null). The empty body makes it a POST with no content.
        request("POST", "auth/logout", new byte[0], "application/x-www-form-urlencoded",
                session.accessToken);
    }

    public String put(String path) throws ApiError, IOException {
        // An empty body makes the connection send a zero-length body with a form content type.
        return request("PUT", path, new byte[0], "application/x-www-form-urlencoded", token());
    }

    public String delete(String path) throws ApiError, IOException {
        return request("DELETE", path, null, null, token());
    }

    /**
     * A multipart/form-data POST: the text pairs, then the file (JPEG) under fileName when the
     * stream is not null. The stream is read to its end and closed.
     */
    public String postMultipart(String path, String fileName, InputStream file, String... params)
            throws ApiError, IOException {
        // The boundary is built from the current time, and every part below opens with it.
        String boundary = "----HighLife" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Steps over name/value pairs. A trailing name without a value is ignored, as in encode.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) {
                continue;
            }
            body.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + params[i] + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes(CHARSET));
            body.write(params[i + 1].getBytes(CHARSET));
            body.write("\r\n".getBytes(CHARSET));
        }
        if (file != null) {
            body.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\""
                    + fileName + ".jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes(CHARSET));
            try {
                // The whole file is buffered in memory before sending, so its size is bounded by
                // available heap.
                copy(file, body);
            } finally {
                file.close();
            }
            body.write("\r\n".getBytes(CHARSET));
        }
        // The closing delimiter ends with "--" after the boundary, which tells the server the body
        // is complete.
        body.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
        return request("POST", path, body.toByteArray(),
                "multipart/form-data; boundary=" + boundary, token());
    }

    public <T> T parse(String json, Class<T> type) {
        return getGson().fromJson(json, type);
    }

    public <T> T parse(String json, Type type) {
        return getGson().fromJson(json, type);
    }

    private String token() {
        // Null when signed out, which makes request send no Authorization header.
        Session session = getSession();
        return session == null ? null : session.accessToken;
    }

    /**
     * Sends one request; token is sent as the bearer token unless it is empty.
     */
    private String request(String method, String path, byte[] body, String contentType,
                           String token) throws ApiError, IOException {
        // path is appended as is to the base URL, so a query string built by get travels with it.
        URL url = new URL(mBaseUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Disables response caching, so each call reaches the server.
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            // TextUtils.isEmpty covers both null and "", so anonymous calls and revoke with an
            // empty token omit the header.
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Not in streaming mode: the JDK's connection would turn a 401 into an
            // HttpRetryException instead of answering its status and body.
            if (body != null) {
                // Only calls with a body switch to output; get and delete send none.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            // getErrorStream may return null when an error has no body, which the null check turns
            // into an empty text.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    copy(in, bytes);
                    text = bytes.toString(CHARSET);
                } finally {
                    in.close();
                }
            }
            // Anything outside 2xx, such as 304 or 404, becomes an ApiError. The body has already
            // been read so that it can go into the error.
            if (status < 200 || status >= 300) {
                throw new ApiError(status, errorCode(text), text);
            }
            return text;
        } finally {
            // Releasing the connection in finally also runs when reading or the ApiError throw
            // leaves early.
            conn.disconnect();
        }
    }

    /**
     * The "code" of an error body, or 0 when the body is not a JSON object with a numeric code.
     */
    private static int errorCode(String text) {
        try {
            // An empty body parses to JsonNull, which is not an object, so the result is 0.
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("code")) {
                    // A numeric code of 12 or a string "12" both give 12. A string "x" throws
                    // NumberFormatException, which is caught and gives 0.
                    return object.get("code").getAsInt();
                }
            }
        } catch (RuntimeException e) {
            // Not JSON (e.g. a proxy's page): the status alone describes the error.
        }
        return 0;
    }

    private static String query(String... params) throws IOException {
        String encoded = encode(params);
        // An empty encoding adds no "?", so a call with only null values requests the bare path.
        return encoded.length() == 0 ? "" : "?" + encoded;
    }

    private static byte[] form(String... params) throws IOException {
        return encode(params).getBytes(CHARSET);
    }

    /**
     * URLEncoder uses form encoding: ("a", "1", "b", null, "c", "x y") gives "a=1&c=x+y".
     */
    private static String encode(String... params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(params[i], CHARSET)).append('=')
                    .append(URLEncoder.encode(params[i + 1], CHARSET));
        }
        return sb.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. Neither stream is closed here; callers
        // close them.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}

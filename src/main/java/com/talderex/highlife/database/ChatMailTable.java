/*
 * Maps mail-thread summaries to and from rows of the chat_mail SQLite table, one row per thread id
 * and owning user. toContentValues flattens a MailThread into columns and writes the target user
 * and the last mail as JSON text. fromCursor rebuilds a MailThread from a row and parses those two
 * JSON columns back through the shared Gson from ApiUtils.
 */
package com.talderex.highlife.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talderex.highlife.utils.ApiUtils;
import com.talderex.model.group.Mail;
import com.talderex.model.group.MailThread;
import com.talderex.model.group.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class ChatMailTable implements BaseColumns {

    public static final String TABLE = "chat_mail";

    /**
     * Column names shared by the schema, the read projection and the writer; entries are used by
     * index, so reordering the array changes which column each index means everywhere.
     */
    public static final String[] PROJECT_COLUMN = {"id", "unread_count", "type", "target_id", "target",
            "last_mail_id", "last_mail"};

    /**
     * The unique(id, user_id) constraint lets a thread id exist once per user, which makes the
     * replace in DatabaseProvider.saveMailThreads overwrite a row instead of duplicating it;
     * published holds the last mail's time for newest-first ordering.
     */
    public static final String CREATE_TABLE_CHAT_MAIL = "CREATE TABLE " + TABLE + "("
            + _ID + " INTEGER PRIMARY KEY, "
            + PROJECT_COLUMN[0] + " TEXT, "
            + "user_id" + " TEXT, "
            + PROJECT_COLUMN[1] + " INTEGER,"
            + PROJECT_COLUMN[2] + " TEXT, "
            + PROJECT_COLUMN[3] + " TEXT, "
            + PROJECT_COLUMN[4] + " TEXT, "
            + PROJECT_COLUMN[5] + " TEXT, "
            + PROJECT_COLUMN[6] + " TEXT, "
            + "published" + " DATE, "
            + "unique(" + PROJECT_COLUMN[0] + ", " + "user_id" + ")"
            + ")";

    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE;

    /**
     * getColumnIndex returns -1 for a column absent from the cursor, so each field is set only
     * when its column was projected and otherwise keeps the MailThread default.
     */
    public static MailThread fromCursor(Cursor c) {
        MailThread mt = new MailThread();

        int index = c.getColumnIndex(PROJECT_COLUMN[0]);
        if (index >= 0) {
            mt.id = c.getString(index);
        }

        index = c.getColumnIndex(PROJECT_COLUMN[1]);
        if (index >= 0) {
            mt.unread_count = c.getInt(index);
        }

        index = c.getColumnIndex(PROJECT_COLUMN[2]);
        if (index >= 0) {
            mt.type = c.getString(index);
        }

        index = c.getColumnIndex(PROJECT_COLUMN[3]);
        if (index >= 0) {
            mt.targetId = c.getString(index);
        }

        index = c.getColumnIndex(PROJECT_COLUMN[4]);
        if (index >= 0) {
            // target and last_mail hold JSON text; empty or malformed text yields null rather than
            // an exception.
            mt.target = parseUser(c.getString(index));
        }

        index = c.getColumnIndex(PROJECT_COLUMN[6]);
        if (index >= 0) {
            mt.lastMail = parseMail(c.getString(index));
        }

        return mt;

    }

    /**
     * mt.target must be non-null, since its jsonString() is called unconditionally. With no
     * lastMail, last_mail_id, published and last_mail are omitted, so a replace stores them as
     * null and such threads sort last in a descending published order.
     */
    public static ContentValues toContentValues(String user_id,
            MailThread mt) {
        ContentValues cv = new ContentValues();

        cv.put(PROJECT_COLUMN[0], mt.id);

        cv.put("user_id", user_id);

        cv.put(PROJECT_COLUMN[1], mt.unread_count);

        cv.put(PROJECT_COLUMN[2], mt.type);

        cv.put(PROJECT_COLUMN[3], mt.targetId);

        cv.put(PROJECT_COLUMN[4], mt.target.jsonString());

        if (mt.lastMail != null) {
            cv.put(PROJECT_COLUMN[5], mt.lastMail.id);
            cv.put("published", mt.lastMail.published);
            cv.put(PROJECT_COLUMN[6], mt.lastMail.jsonString());
        }

        return cv;
    }

    /**
     * Returns null for null or empty text, and also, after printing the stack trace, for text Gson
     * rejects as malformed.
     */
    private static User parseUser(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JsonParser p = new JsonParser();
            JsonObject element = p.parse(json).getAsJsonObject();
            Gson gson = ApiUtils.getGson();
            return gson.fromJson(element, User.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same contract as parseUser, deserialising into Mail.
     */
    private static Mail parseMail(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JsonParser p = new JsonParser();
            JsonObject element = p.parse(json).getAsJsonObject();
            Gson gson = ApiUtils.getGson();
            return gson.fromJson(element, Mail.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

}

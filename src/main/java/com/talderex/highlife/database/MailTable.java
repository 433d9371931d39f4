/*
 * Reads cached mails from the mail SQLite table back into Mail objects. The schema keys each mail
 * by id and owning user, and keeps sender and receiver as JSON text that fromCursor parses with
 * the shared Gson from ApiUtils.
 */
package com.talderex.highlife.database;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talderex.highlife.utils.ApiUtils;
import com.talderex.model.group.Mail;
import com.talderex.model.group.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class MailTable implements BaseColumns {

    public static final String TABLE = "mail";

    /**
     * Used by position in the statements below; index 3 is published, which the schema declares
     * separately as a DATE column.
     */
    private static final String[] PROJECT_COLUMN = {"id", "status", "title", "published", "content",
            "sender", "receiver"};

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "("
            + _ID + " INTEGER PRIMARY KEY, "
            + PROJECT_COLUMN[0] + " TEXT, "
            + "user_id" + " TEXT, "
            + "target_id" + " TEXT, "
            + PROJECT_COLUMN[1] + " TEXT, "
            + PROJECT_COLUMN[2] + " TEXT, "
            + PROJECT_COLUMN[4] + " TEXT, "
            + PROJECT_COLUMN[5] + " TEXT, "
            + PROJECT_COLUMN[6] + " TEXT, "
            + "published" + " DATE, "
            + "unique(" + PROJECT_COLUMN[0] + ", " + "user_id" + ")"
            + ")";

    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE;

    /**
     * Fields whose columns are missing from the cursor keep their defaults. senderId and
     * receiverId are copied from the parsed users rather than read from columns, so they stay
     * unset when the sender or receiver JSON is empty or malformed.
     */
    public static Mail fromCursor(Cursor c) {
        Mail mail = new Mail();
        int index = c.getColumnIndex(PROJECT_COLUMN[0]);
        if (index >= 0) {
            mail.id = c.getString(index);
        }

        index = c.getColumnIndex(PROJECT_COLUMN[1]);
        if (index >= 0) {
            mail.status = c.getString(index);
        }
        index = c.getColumnIndex(PROJECT_COLUMN[2]);
        if (index >= 0) {
            mail.title = c.getString(index);
        }
        index = c.getColumnIndex(PROJECT_COLUMN[3]);
        if (index >= 0) {
            mail.published = c.getString(index);
        }
        index = c.getColumnIndex(PROJECT_COLUMN[4]);
        if (index >= 0) {
            mail.content = c.getString(index);
        }
        index = c.getColumnIndex(PROJECT_COLUMN[6]);
        if (index >= 0) {
            mail.receiver = parseUser(c.getString(index));
        }
        if (mail.receiver != null) {
            mail.receiverId = mail.receiver.id;
        }
        index = c.getColumnIndex(PROJECT_COLUMN[5]);
        if (index >= 0) {
            mail.sender = parseUser(c.getString(index));
        }
        if (mail.sender != null) {
            mail.senderId = mail.sender.id;
        }
        
        return mail;

    }

    /**
     * Returns null for null, empty or malformed JSON; a parse error is printed rather than thrown.
     */
    private static User parseUser(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                JsonParser p = new JsonParser();
                JsonObject element = p.parse(json).getAsJsonObject();
                Gson gson = ApiUtils.getGson();
                return gson.fromJson(element, User.class);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

}

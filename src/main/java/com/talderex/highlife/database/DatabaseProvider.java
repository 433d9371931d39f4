/*
 * Gives per-user access to cached mail threads in the chat_mail table, opening the database
 * through a DatabaseHelper built from the supplied Context. Reads go through
 * ChatMailTable.fromCursor and writes through ChatMailTable.toContentValues, so the column layout
 * lives in one place. Each method catches SQLiteException, prints it and returns what it has
 * instead of propagating. Each write runs inside a transaction, so a failure part-way rolls it
 * back.
 */
package com.talderex.highlife.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talderex.model.group.MailThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供数据库服务 使用方法：获得该类的实例对象，再调用方法就行啦
 */
public class DatabaseProvider {

    private Context mContext;

    private DatabaseHelper mHelper;

    public DatabaseProvider(Context context) {
        mContext = context;
        mHelper = new DatabaseHelper(mContext);
    }

    /**
     * Rows are sorted by published descending, so the thread with the most recent last mail comes
     * first. An unknown user gives an empty list, and an SQLiteException returns whatever was
     * collected before it.
     */
    public List<MailThread> getMailThreads(String userId) {
        List<MailThread> threads = new ArrayList<MailThread>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            cursor = db.query(ChatMailTable.TABLE,
                    ChatMailTable.PROJECT_COLUMN, "user_id" + "=?",
                    new String[] { userId }, null, null, "published"
                            + " desc");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    MailThread chat = ChatMailTable.fromCursor(cursor);
                    if (chat != null) {
                        threads.add(chat);
                    }
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return threads;
    }

    /**
     * count acts as an exclusive end index, not a length: the loop runs from offset up to
     * min(count, size). With offset 2, count 5 and a list of 4, entries 2 and 3 are written and 2
     * is returned. A negative offset writes nothing.
     */
    public int saveMailThreads(String userId, List<MailThread> threads,
            int offset, int count) {
        final int size = threads.size();
        int insert = 0;
        if (offset < 0) {
            return insert;
        }

        SQLiteDatabase db = null;
        try {
            db = mHelper.getWritableDatabase();
            // All replaces share one transaction; if setTransactionSuccessful is not reached,
            // endTransaction rolls every write back.
            db.beginTransaction();
            for (int i = offset; i < count && i < size; i++) {
                ContentValues cv = ChatMailTable.toContentValues(userId,
                        threads.get(i));
                // replace deletes any row clashing on (id, user_id) and inserts the new one, so
                // saving a refreshed list updates threads in place.
                db.replace(ChatMailTable.TABLE, null, cv);
                insert++;
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.endTransaction();
            }
        }
        return insert;
    }

    public int getMailThreadsCount(String userId) {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            // count(*) always yields exactly one row, so moving to the first row and reading
            // column 0 is enough.
            cursor = db.rawQuery(
                    "select count(*) from chat_mail where user_id=?",
                    new String[] { userId });
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return count;
    }

    public int clearMailThreads(String userId) {
        int rc = 0;
        SQLiteDatabase db = null;
        try {
            db = mHelper.getWritableDatabase();
            db.beginTransaction();
            // Removes only this user's threads and returns the number of deleted rows, or 0 on
            // failure.
            rc = db.delete(ChatMailTable.TABLE, "user_id"
                    + " = ?", new String[] { userId });
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.endTransaction();
            }
        }
        return rc;
    }

}

/*
 * Creates and upgrades the SQLite file that holds the mail tables, using the CREATE and DROP
 * statements from ChatMailTable and MailTable. Any version change drops both tables and runs
 * onCreate again.
 */
package com.talderex.highlife.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The mail database: the chat_mail (threads) and mail tables. An upgrade drops and recreates
 * both, since they only cache what the server holds.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mail.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * all stored mail rows.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ChatMailTable.CREATE_TABLE_CHAT_MAIL);
        db.execSQL(MailTable.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped first so that onCreate can recreate them from their current
        // definitions.
        db.execSQL(ChatMailTable.DROP_TABLE);
        db.execSQL(MailTable.DROP_TABLE);
        onCreate(db);
    }
}

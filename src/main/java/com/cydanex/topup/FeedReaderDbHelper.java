/*
 * Creates and versions the "FeedReader.db" SQLite database that holds the single "entry" table
 * named in FeedReaderContract. SQLiteOpenHelper calls onCreate the first time the file is opened,
 * and onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION. Both
 * version-change paths drop the table and rebuild it empty.
 */
package com.cydanex.topup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FeedReaderDbHelper extends SQLiteOpenHelper {

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * Expands to CREATE TABLE entry (_id INTEGER PRIMARY KEY,entryid TEXT,title TEXT,content TEXT
     * ); it has no subtitle column.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedReaderContract.FeedEntry.TABLE_NAME + " (" +
                    FeedReaderContract.FeedEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedReaderContract.FeedEntry.COLUMN_NAME_ENTRY_ID + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.FeedEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.FeedEntry.COLUMN_NAME_CONTENT + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedReaderContract.FeedEntry.TABLE_NAME;


    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "FeedReader.db";

    public FeedReaderDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        Log.i("cydanex SQL", SQL_CREATE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES);
    }

        /**
         * Runs when the file's stored version is below DATABASE_VERSION, for example a file at
         * version 1 opened with version 2.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // discard the existing data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
    /**
     * Routing a downgrade through onUpgrade drops and recreates the table instead of letting
     * SQLiteOpenHelper's default downgrade throw, so lowering DATABASE_VERSION also loses every
     * row.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}

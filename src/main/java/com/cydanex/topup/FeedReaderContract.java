/*
 * Holds the table and column names for the "entry" table, with the _id column inherited from
 * BaseColumns, so the create statement and queries share one spelling.
 */
package com.cydanex.topup;

import android.provider.BaseColumns;

public class FeedReaderContract {

    public static abstract class FeedEntry implements BaseColumns {
        public static final String TABLE_NAME = "entry";
        public static final String COLUMN_NAME_ENTRY_ID = "entryid";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_SUBTITLE = "subtitle";
        public static final String COLUMN_NAME_CONTENT = "content";
    }
}

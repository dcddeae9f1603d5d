/*
 * Writes two entries through Phone.dbInsert and reads them back through a new FeedReaderDbHelper.
 * It checks that the entryid, title and content of each row come back unchanged and in entryid
 * order. The test has no tearDown, so it doesn't call Handset.reset.
 */
package com.cydanex.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedReaderTest {

    @Test
    public void insertedEntriesAreReadBack() {
        Phone phone = Handset.phone();
        phone.dbInsert("1", "Balance", "45.50", phone);
        phone.dbInsert("2", "Number", "081 234 5678", phone);

        FeedReaderDbHelper dbHelper = new FeedReaderDbHelper(phone);
        // Sorting by entryid fixes the order, so the cursor's first row is "1" whatever order the
        // rows are stored in.
        Cursor cursor = dbHelper.getReadableDatabase().query(FeedReaderContract.FeedEntry.TABLE_NAME,
                new String[] {"entryid", "title", "content"}, null, null, null, null, "entryid");
        assertEquals(2, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("1", cursor.getString(0));
        assertEquals("Balance", cursor.getString(1));
        assertEquals("45.50", cursor.getString(2));
        assertTrue(cursor.moveToNext());
        assertEquals("2", cursor.getString(0));
        assertEquals("Number", cursor.getString(1));
        assertEquals("081 234 5678", cursor.getString(2));
        // The cursor and the helper are both closed, so the database is not left open.
        cursor.close();
        dbHelper.close();
    }
}

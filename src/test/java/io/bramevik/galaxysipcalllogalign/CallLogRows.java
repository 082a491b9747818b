/*
 * Seeds the call log with four numbers, then reads every row back in insertion order so that tests
 * can compare the whole log with one expected list before and after the app rewrites it.
 */
package io.bramevik.galaxysipcalllogalign;

import static java.util.Arrays.asList;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import calllog.CallLogProvider;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Fills the stand-in call log and reads it back as "number|numbertype|numberlabel" rows. */
final class CallLogRows {
    /**
     * Only the text before the first bar is inserted. The two null parts are how read() prints
     * columns that were never set.
     */
    static final List<String> SEEDED = asList("123@sip.example|null|null", "0701234567|null|null",
            "123@sip.example|null|null", "@sip.example|null|null");
    static final List<String> CLEANED = asList("123|Custom|sip", "0701234567|null|null",
            "123|Custom|sip", "|Custom|sip");
    private static final Uri CALLS = Uri.parse("content://call_log/calls");

    static void seed() {
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        long date = 1000;
        for (String row : SEEDED) {
            ContentValues values = new ContentValues();
            values.put("number", row.substring(0, row.indexOf('|')));
            values.put("date", date++);
            resolver().insert(CALLS, values);
        }
    }

    static List<String> read() {
        List<String> rows = new ArrayList<>();
        // Ordering by _id keeps the rows in the order seed() inserted them, which matches the list
        // order.
        try (Cursor c = resolver().query(CALLS, new String[]{"number", "numbertype", "numberlabel"}, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
            }
        }
        return rows;
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}

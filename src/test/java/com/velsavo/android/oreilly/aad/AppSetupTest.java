package com.velsavo.android.oreilly.aad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.velsavo.android.oreilly.aad.provider.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The build's resource table and manifest reach the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSetupTest {

    @Test
    public void manifestProviderAnswersTheContentResolver() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "A Title");
        values.put("_data", "file:///book.epub");
        Uri uri = cr.insert(Library.Books.CONTENT_URI, values);
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("A Title", c.getString(c.getColumnIndexOrThrow("title")));
        }
    }

    @Test
    public void stringResolvesThroughRJavaId() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("No match found.", context.getString(R.string.find_activity_no_matche_found));
    }
}

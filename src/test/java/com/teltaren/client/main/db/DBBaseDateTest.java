package com.teltaren.client.main.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBBaseDateTest {

    @Test
    public void readsBothServerLayoutsAndWritesTheSpaceOne() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds; otherwise the current time's milliseconds would remain
        // and no parsed date would equal it.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 7, 8, 9);
        Date expected = c.getTime();

        assertEquals(expected, DBBase.dateFromString("2024-03-05T07:08:09"));
        assertEquals(expected, DBBase.dateFromString("2024-03-05 07:08:09"));
        assertEquals("2024-03-05 07:08:09", DBBase.stringFromDate(expected));
        // Writing and then reading must give back the same instant.
        assertEquals(expected, DBBase.dateFromString(DBBase.stringFromDate(expected)));

        // A locale with native digits (Persian) must still store ASCII digits.
        Locale oldDefault = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("fa"));
            assertEquals("2024-03-05 07:08:09", DBBase.stringFromDate(expected));
        } finally {
            Locale.setDefault(oldDefault);
        }
    }

    @Test
    public void emptyNullAndBadTextGiveNoDate() {
        assertNull(DBBase.dateFromString(null));
        assertNull(DBBase.dateFromString(""));
        assertNull(DBBase.dateFromString("null"));
        // The dotted layout is not one of the two server layouts, so it gives null rather than a
        // misread date.
        assertNull(DBBase.dateFromString("05.03.2024"));
        assertEquals("", DBBase.stringFromDate(null));
    }
}

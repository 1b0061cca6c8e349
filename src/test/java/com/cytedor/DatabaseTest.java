/*
 * Checks JournalDatabaseHelper directly against Robolectric's SQLite. One test shows how a deleted
 * row is hidden from every read and then reused; the other shows how search matches across fields
 * and how the favourites filter narrows it. The titles helper reduces returned entries to their
 * titles, so order and contents can be compared in one assertion.
 */
package com.cytedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final JournalDatabaseHelper db = new JournalDatabaseHelper(RuntimeEnvironment.getApplication());

    private static List<String> titles(List<JournalEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (JournalEntry entry : entries) {
            titles.add(entry.title);
        }
        return titles;
    }

    @Test
    public void deletedRowIsNotReadAndIsReusedByTheNextInsert() {
        // The row to delete starts with a reminder time and is then made a favourite. The checks
        // below then show that neither the reminder list nor the reused row keeps that state.
        long gone = db.insertEntry("2024/01/01", 1, "Gone", "old", "", 7000);
        db.insertEntry("2024/01/02", 1, "Kept", "new", "", 0);
        db.markFavorite(gone);
        assertEquals(1, db.markDeleted(gone));

        assertNull(db.getEntry(gone));
        assertEquals(1, db.getEntryCount());
        assertEquals(Arrays.asList("Kept"), titles(db.getEntries("date DESC", false)));
        assertEquals(Arrays.asList(), titles(db.searchEntries("old", "date DESC", false)));
        assertEquals(Arrays.asList("Kept"), titles(db.getAllEntries()));
        assertEquals(0, db.getEntriesWithReminders().size());

        // A handle taken before the insert; the test expects the insert to leave it closed.
        SQLiteDatabase open = db.getWritableDatabase();
        // An insert after a deletion hands back the deleted id instead of a new one.
        assertEquals(gone, db.insertEntry("2024/01/03", 2, "Reused", "", "", 0));
        assertFalse(open.isOpen());
        JournalEntry reused = db.getEntry(gone);
        assertEquals("Reused", reused.title);
        assertEquals(0, reused.favorite);
        assertEquals(2, db.getEntryCount());
    }

    @Test
    public void searchMatchesDateTitleOrContentAndFavouritesOnly() {
        db.insertEntry("2024/05/01", 1, "Walk", "park", "", 0);
        long trip = db.insertEntry("2024/06/01", 1, "Trip", "sea", "", 0);
        db.insertEntry("2024/07/01", 1, "Rest", "home", "", 0);
        db.markFavorite(trip);

        // The first three probes each hit a single field: the date, then the title, then the
        // content. The letter a matches Walk by its title and Trip by its content but nothing in
        // Rest. Results follow the date DESC order.
        assertEquals(Arrays.asList("Walk"), titles(db.searchEntries("05/", "date DESC", false)));
        assertEquals(Arrays.asList("Trip"), titles(db.searchEntries("rip", "date DESC", false)));
        assertEquals(Arrays.asList("Rest"), titles(db.searchEntries("hom", "date DESC", false)));
        assertEquals(Arrays.asList("Trip", "Walk"), titles(db.searchEntries("a", "date DESC", false)));
        assertEquals(Arrays.asList("Trip"), titles(db.searchEntries("a", "date DESC", true)));
        assertEquals(Arrays.asList("Trip"), titles(db.getEntries("date DESC", true)));
    }
}

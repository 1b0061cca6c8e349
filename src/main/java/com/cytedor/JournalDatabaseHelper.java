/*
 * Stores journal entries in a single SQLite table and maps query results into JournalEntry
 * objects. Deletion is soft: rows get deleted=1, every read filters on deleted=0, and insertEntry
 * overwrites the lowest deleted row before it adds a new one. The favorite and reminder columns
 * hold millisecond timestamps, with 0 meaning unset. Each public method opens the database, does
 * one task and closes it again.
 */
package com.cytedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class JournalDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Opens the database file "MyJournal" at schema version 1 with the default cursor factory.
     */
    public JournalDatabaseHelper(Context context) {
        super(context, "MyJournal", null, 1);
    }

    /**
     * Stores the current time as the favorite value, so favorites can later be ordered by when
     * they were marked. It returns that time, or 0 when no row has this id. For example, a call at
     * 1000 ms on an existing id stores and returns 1000.
     */
    public long markFavorite(long id) {
        SQLiteDatabase database = getWritableDatabase();
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("favorite", time);
        int affected = database.update("data", values, "id=?", new String[]{String.valueOf(id)});
        database.close();
        return affected == 0 ? 0 : time;
    }
    
    /**
     * Flags the row as deleted but keeps it, so insertEntry can overwrite it later. It returns the
     * number of rows changed, which is 0 or 1 because id is the primary key.
     */
    public int markDeleted(long id) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        int affected = database.update("data", values, "id=?", new String[]{String.valueOf(id)});
        database.close();
        return affected;
    }
    
    /**
     * orderBy is appended to the SQL as written, so it must be a valid ORDER BY expression such as
     * "date DESC". Each returned entry has only id, date, emoji, title and favorite filled in.
     * Content, settings and reminder keep their defaults.
     */
    public ArrayList<JournalEntry> getEntries(String orderBy, boolean favorites) {
        ArrayList<JournalEntry> entries = new ArrayList<>();
        // With favorites set, only rows with a non-zero favorite timestamp are returned.
        String favOnly = favorites ? " AND favorite!=0" : "";
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT id, date, emoji, title, favorite FROM data WHERE deleted=0" + favOnly + " ORDER BY " + orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                JournalEntry entry = new JournalEntry();
                entry.id = cursor.getInt(cursor.getColumnIndex("id"));
                entry.date = cursor.getString(cursor.getColumnIndex("date"));
                entry.emoji = cursor.getInt(cursor.getColumnIndex("emoji"));
                entry.title = cursor.getString(cursor.getColumnIndex("title"));
                entry.favorite = cursor.getLong(cursor.getColumnIndex("favorite"));
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return entries;
    }
    
    /**
     * Does the same list query as getEntries, but keeps only rows whose date, title or content
     * contains the pattern.
     */
    public ArrayList<JournalEntry> searchEntries(String pattern, String orderBy, boolean favorites) {
        ArrayList<JournalEntry> entries = new ArrayList<>();
        String favOnly = favorites ? " AND favorite!=0" : "";
        SQLiteDatabase database = getWritableDatabase();
        // Wrapping the pattern in % turns it into a substring match. For example, "rain" becomes
        // "%rain%", which matches "Rainy day" because SQLite LIKE ignores ASCII case. An empty
        // pattern becomes "%%", which matches any non-null text. A % or _ inside the pattern acts
        // as a wildcard.
        pattern = "%" + pattern + "%";
        // The pattern is passed three times as bound arguments, one for each ? placeholder.
        // orderBy is concatenated directly into the SQL.
        Cursor cursor = database.rawQuery("SELECT id, date, emoji, title, favorite FROM data WHERE (date like ? OR title like ? OR content like ?) AND deleted=0" + favOnly + " ORDER BY " + orderBy, new String[]{pattern, pattern, pattern});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                JournalEntry entry = new JournalEntry();
                entry.id = cursor.getInt(cursor.getColumnIndex("id"));
                entry.date = cursor.getString(cursor.getColumnIndex("date"));
                entry.emoji = cursor.getInt(cursor.getColumnIndex("emoji"));
                entry.title = cursor.getString(cursor.getColumnIndex("title"));
                entry.favorite = cursor.getLong(cursor.getColumnIndex("favorite"));
                entries.add(entry); 
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return entries;
    }
    
    /**
     * Counts live rows by loading them into a cursor and reading its row count. insertEntry uses
     * this count before adding a new row.
     */
    public int getEntryCount() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM data WHERE deleted=0", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    
    /**
     * Loads every live entry with its content, newest date first. Entries that share a date are
     * ordered by creation time, newest first. The favorite, settings and reminder fields are not
     * loaded.
     */
    public ArrayList<JournalEntry> getAllEntries() {
        ArrayList<JournalEntry> entries = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT id, date, emoji, title, content FROM data WHERE deleted=0 ORDER BY date DESC, timecreated DESC", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                JournalEntry entry = new JournalEntry();
                entry.id = cursor.getInt(cursor.getColumnIndex("id"));
                entry.date = cursor.getString(cursor.getColumnIndex("date"));
                entry.emoji = cursor.getInt(cursor.getColumnIndex("emoji"));
                entry.title = cursor.getString(cursor.getColumnIndex("title"));
                entry.content = cursor.getString(cursor.getColumnIndex("content"));
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return entries;
    }

    /**
     * Returns only the rows with a reminder set. Each entry carries just its id and reminder time.
     */
    public ArrayList<JournalEntry> getEntriesWithReminders() {
        ArrayList<JournalEntry> entries = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT id, reminder FROM data WHERE reminder!=0 AND deleted=0", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                JournalEntry entry = new JournalEntry();
                entry.id = cursor.getInt(cursor.getColumnIndex("id"));
                entry.reminder = cursor.getLong(cursor.getColumnIndex("reminder"));
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return entries;
    }

    /**
     * Returns the full entry, or null if the id does not exist or the row is marked deleted.
     */
    public JournalEntry getEntry(long id) {
        JournalEntry entry = null;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("data", new String[]{"id", "timecreated", "timeupdated", "date", "emoji", "title", "content", "settings", "reminder", "favorite"}, "id=? AND deleted=0", new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            entry = new JournalEntry(cursor.getInt(cursor.getColumnIndex("id")), cursor.getLong(cursor.getColumnIndex("timecreated")), cursor.getLong(cursor.getColumnIndex("timeupdated")), cursor.getString(cursor.getColumnIndex("date")), cursor.getInt(cursor.getColumnIndex("emoji")), cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("content")), cursor.getString(cursor.getColumnIndex("settings")), cursor.getLong(cursor.getColumnIndex("favorite")), cursor.getLong(cursor.getColumnIndex("reminder")));
        }
        cursor.close();
        database.close();
        return entry;
    }

    /**
     * Returns the id of the stored row, which is either a reused id or a new one. The entry starts
     * out as not favorite and not deleted.
     */
    public long insertEntry(String date, int emoji, String title, String content, String settings, long reminder) {
        SQLiteDatabase database = getWritableDatabase();
        long newId = 0;
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // timecreated is also reset when a deleted row is reused, so the reused row sorts as a new
        // entry in getAllEntries. For example, if ids 1 to 5 exist and ids 2 and 4 are deleted,
        // the next insert overwrites id 2.
        values.put("timecreated", time);
        values.put("timeupdated", time);
        values.put("date", date);
        values.put("emoji", emoji);
        values.put("title", title);
        values.put("content", content);
        values.put("settings", settings);
        values.put("favorite", 0);
        values.put("reminder", reminder);
        values.put("deleted", 0);
        int affected = 0;
        // Reuse the lowest deleted row first; only insert a new row if none was reused
        Cursor cursor = database.query("data", new String[]{"id"}, "deleted=1", null, null, null, "id ASC", "1");
        if (cursor != null && cursor.moveToFirst()) {
            newId = cursor.getInt(cursor.getColumnIndex("id"));
            affected = database.update("data", values, "id=?", new String[]{String.valueOf(newId)});
        }
        cursor.close();
        // A new row is added only when no deleted row was overwritten and the live count is below
        // Integer.MAX_VALUE. SQLiteDatabase.insert returns -1 on failure.
        if (affected == 0 && getEntryCount() < Integer.MAX_VALUE) {
            newId = database.insert("data", null, values);
            database.close();
            return newId;
        } else {
            // A reused row keeps its id.
            database.close();
            return affected == 0 ? 0 : newId;
        }
    }

    /**
     * Clears the favorite timestamp and returns the number of rows changed. The filter is on id
     * alone, so a deleted row is updated too.
     */
    public int unmarkFavorite(long id) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("favorite", 0);
        int affected = database.update("data", values, "id=?", new String[]{String.valueOf(id)});
        database.close();
        return affected;
    }

    /**
     * Setting reminder to 0 removes the entry from getEntriesWithReminders. The method returns the
     * number of rows changed.
     */
    public int clearReminder(long id) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("reminder", 0);
        int affected = database.update("data", values, "id=?", new String[]{String.valueOf(id)});
        database.close();
        return affected;
    }

    /**
     * Replaces the editable fields and refreshes timeupdated. It leaves timecreated, favorite and
     * deleted unchanged, and returns the number of rows changed.
     */
    public int updateEntry(long id, String date, int emoji, String title, String content, String settings, long reminder) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("timeupdated", System.currentTimeMillis());
        values.put("date", date);
        values.put("emoji", emoji);
        values.put("title", title);
        values.put("content", content);
        values.put("settings", settings);
        values.put("reminder", reminder);
        int affected = database.update("data", values, "id=?", new String[]{String.valueOf(id)});
        database.close();
        return affected;
    }

    /**
     * Runs only when the database file does not exist yet. AUTOINCREMENT keeps SQLite from handing
     * out ids of rows that were physically removed, but soft-deleted rows keep their ids.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE data (id INTEGER PRIMARY KEY AUTOINCREMENT,timecreated INTEGER,timeupdated INTEGER,date TEXT,emoji INTEGER,title TEXT,content TEXT,settings TEXT,favorite INTEGER,reminder INTEGER,deleted INTEGER)");
    }

    /**
     * No upgrade steps exist, and none run until a version higher than 1 is passed to the
     * constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

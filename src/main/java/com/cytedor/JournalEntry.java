/*
 * Holds the fields of one journal row. Each helper query fills only the columns it selects, so
 * unselected fields stay null or 0.
 */
package com.cytedor;

public class JournalEntry {
    public int id;
    public String date;
    public int emoji;
    public String title;
    public String content;
    public String settings;
    /**
     * Holds 0 when the entry is not a favorite, otherwise the millisecond time it was marked.
     */
    public long favorite;
    public long reminder;

    public JournalEntry() {
        super();
    }

    public JournalEntry(int id, long timeCreated, long timeUpdated, String date, int emoji, String title, String content, String settings, long favorite, long reminder) {
        super();
        this.id = id;
        this.date = date;
        this.emoji = emoji;
        this.title = title;
        this.content = content;
        this.settings = settings;
        this.favorite = favorite;
        this.reminder = reminder;
    }
}

/*
 * Drives the journal entry editor and the main list through the UI of MainActivity: creating,
 * validating, reopening and formatting entries, then searching, sorting, copying and the prompt
 * for unsaved changes. Rows are seeded through JournalDatabaseHelper before launch and read back
 * through it after saving. Launcher's helpers click views, answer dialogs and pick menu items,
 * idling the main looper after each so state can be asserted at once. Launcher.titles reads each
 * list row as text and keeps what follows its last newline, so list order is compared by title.
 */
package com.cytedor;

import static com.cytedor.Launcher.answer;
import static com.cytedor.Launcher.back;
import static com.cytedor.Launcher.click;
import static com.cytedor.Launcher.destination;
import static com.cytedor.Launcher.menu;
import static com.cytedor.Launcher.openRow;
import static com.cytedor.Launcher.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryTest {
    private final JournalDatabaseHelper db = new JournalDatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * Shorthand for finding an editor field; the generic findViewById supplies the EditText type.
     */
    private static EditText field(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void newEntryIsWrittenAndListed() {
        MainActivity activity = Launcher.start().get();
        click(activity.findViewById(R.id.btnNewEntry));

        EditText date = field(activity, R.id.editTextDate);
        // A new entry's date field starts at today's date in the yyyy/MM/dd pattern with US
        // formatting.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()), date.getText().toString());
        click(date);
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 1, 29);
        // DatePicker months are zero based, so the month argument 1 shows as 02 in the field once
        // the positive button confirms the choice.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024/02/29", date.getText().toString());

        TextView emoji = activity.findViewById(R.id.textViewEmoji);
        // The mood emoji is kept as an integer view tag, and a new entry starts with 1.
        assertEquals(1, emoji.getTag());
        click(emoji);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(10, popup.getMenu().size());
        // Picks menu position 6 of the ten; the assertions below show it is stored as emoji 7.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(6));

        field(activity, R.id.editTextTitle).setText("Rain");
        field(activity, R.id.editTextContent).setText("Wet walk");
        click(activity.findViewById(R.id.btnSave));

        // The first insert into the empty database gets id 1.
        JournalEntry stored = db.getEntry(1);
        // Joins the four stored fields into one string so that one assertion covers them all.
        assertEquals("2024/02/29 7 Rain Wet walk", stored.date + " " + stored.emoji + " " + stored.title + " " + stored.content);
        assertEquals(R.id.nav_main, destination(activity));
        assertEquals(Arrays.asList("Rain"), titles(activity));
        Spanned row = (Spanned) ((ListView) activity.findViewById(R.id.listView)).getAdapter().getItem(0);
        // The row draws the mood as an image span whose source is the emoji name with its number,
        // and it colours part of its text with a foreground span.
        assertEquals("emoji7", row.getSpans(0, row.length(), ImageSpan.class)[0].getSource());
        assertEquals(Color.parseColor("#800080"), row.getSpans(0, row.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void emptyDateOrTitleIsRefused() {
        MainActivity activity = Launcher.start().get();
        click(activity.findViewById(R.id.btnNewEntry));
        // The title is checked before the date. An empty form reports the title, and only after a
        // title is set does the cleared date get reported.
        click(activity.findViewById(R.id.btnSave));
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());

        field(activity, R.id.editTextTitle).setText("Rain");
        field(activity, R.id.editTextDate).setText("");
        click(activity.findViewById(R.id.btnSave));
        assertEquals("Please enter a date.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getEntryCount());
        // A refused save writes nothing and stays on the entry destination.
        assertEquals(R.id.nav_entry, destination(activity));
    }

    @Test
    public void openedEntryIsFilledAndSavedInPlace() {
        long id = db.insertEntry("2024/01/01", 2, "Old", "Body", "", 0);
        MainActivity activity = Launcher.start().get();
        // Clicking the only row opens it in the editor, filled from the stored entry.
        openRow(activity, 0);

        assertEquals("2024/01/01", field(activity, R.id.editTextDate).getText().toString());
        assertEquals(2, activity.findViewById(R.id.textViewEmoji).getTag());
        assertEquals("Body", field(activity, R.id.editTextContent).getText().toString());
        field(activity, R.id.editTextTitle).setText("New");
        click(activity.findViewById(R.id.btnSave));

        assertEquals("New", db.getEntry(id).title);
        // Saving an opened entry updates its row. The count stays at one, so no copy is inserted.
        assertEquals(1, db.getEntryCount());
    }

    @Test
    public void formatIsSavedAsSettingsAndRestored() {
        MainActivity activity = Launcher.start().get();
        click(activity.findViewById(R.id.btnNewEntry));
        field(activity, R.id.editTextTitle).setText("Styled");
        // One press of each formatting button gives the values recorded below: bold and italic on,
        // one colour, size 20 and align 1.
        for (int button : new int[] {R.id.btnBold, R.id.btnItalic, R.id.btnColor, R.id.btnSize, R.id.btnAlign}) {
            click(activity.findViewById(button));
        }
        click(activity.findViewById(R.id.btnSave));
        // Formatting is stored as a JSON string in the entry's settings field, with the colour
        // written as its int value.
        assertEquals("{\"bold\":true,\"italic\":true,\"color\":" + Color.parseColor("#646464") + ",\"size\":20,\"align\":1}", db.getEntry(1).settings);

        openRow(activity, 0);
        EditText content = field(activity, R.id.editTextContent);
        assertEquals(Typeface.BOLD_ITALIC, content.getTypeface().getStyle());
        assertEquals(Color.parseColor("#646464"), content.getCurrentTextColor());
        // getTextSize returns pixels, so dividing by scaledDensity gives back the size in sp,
        // which is 20 here.
        assertEquals(20f, content.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        // The stored align value 1 comes back as centred gravity.
        assertEquals(Gravity.CENTER, content.getGravity());
    }

    @Test
    public void actionBarSearchListsMatchesAndClearingListsAll() {
        db.insertEntry("2024/01/03", 1, "Beta", "sun", "", 0);
        db.insertEntry("2024/01/01", 1, "Alpha", "rain", "", 0);
        db.insertEntry("2024/01/02", 1, "Gamma", "rain and sun", "", 0);
        MainActivity activity = Launcher.start().get();
        // Without a search the list is ordered newest date first.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(activity));

        // Submitting rain keeps only the entries whose content contains it, still in date order.
        activity.searchView.setQuery("rain", true);
        assertEquals(Arrays.asList("Gamma", "Alpha"), titles(activity));
        // Clearing the query without submitting restores the full list.
        activity.searchView.setQuery("", false);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(activity));
    }

    @Test
    public void eachSortItemOrdersTheListAndASecondPressReverses() {
        // B is a favourite, C has a reminder; created B, C, A; updated C, A, B.
        long b = db.insertEntry("2024/01/02", 3, "B", "", "", 0);
        long c = db.insertEntry("2024/01/01", 1, "C", "", "", 5000);
        long a = db.insertEntry("2024/01/03", 2, "A", "", "", 0);
        db.markFavorite(b);
        // Each row holds an id, a created time and an updated time. They are written straight into
        // the data table so that the created and updated orders differ from the insert order.
        long[][] times = {{b, 1, 3}, {c, 2, 1}, {a, 3, 2}};
        for (long[] row : times) {
            db.getWritableDatabase().execSQL("UPDATE data SET timecreated=?, timeupdated=? WHERE id=?", new Object[] {row[1], row[2], row[0]});
        }
        MainActivity activity = Launcher.start().get();

        // Each row holds a sort item, the order after its first press and the order after a second
        // press. Date, title and mood start ascending; for example, the dates give CBA. Created
        // and updated start newest first; for example, created times 3, 2, 1 give ACB. Favourite
        // puts B first, and reminder puts C first.
        Object[][] orders = {
            {R.id.date, "CBA", "ABC"}, {R.id.title, "ABC", "CBA"}, {R.id.favorite, "BAC", "ACB"},
            {R.id.reminder, "CAB", "ABC"}, {R.id.mood, "CAB", "BAC"}, {R.id.created, "ACB", "BCA"}, {R.id.updated, "BAC", "CAB"}};
        for (Object[] order : orders) {
            menu(activity, (int) order[0]);
            assertEquals(order[1], String.join("", titles(activity)));
            menu(activity, (int) order[0]);
            assertEquals(order[2], String.join("", titles(activity)));
        }

        // A new launch keeps the last choice. Updated, pressed twice, stays checked, and its
        // ascending order CAB (update times 1, 2, 3) is restored.
        MainActivity restarted = Launcher.start().get();
        assertTrue(((Toolbar) restarted.findViewById(R.id.toolbar)).getMenu().findItem(R.id.updated).isChecked());
        assertEquals("CAB", String.join("", titles(restarted)));
    }

    @Test
    public void copyPutsTheEntryOnTheClipboard() {
        db.insertEntry("2024/01/01", 1, "Rain", "Wet walk", "", 0);
        MainActivity activity = Launcher.start().get();
        openRow(activity, 0);
        // Copies the date, title and content separated by blank lines, as asserted below.
        menu(activity, R.id.copytext);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2024/01/01\n\nRain\n\nWet walk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedEntryAsksBeforeLeaving() {
        db.insertEntry("2024/01/01", 1, "Rain", "Wet walk", "", 0);
        MainActivity activity = Launcher.start().get();
        openRow(activity, 0);
        // Changing the title marks the entry as changed, so leaving asks first.
        field(activity, R.id.editTextTitle).setText("Storm");

        back(activity);
        // Neutral cancels the prompt and stays in the editor; negative leaves without saving;
        // positive saves and then leaves.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(R.id.nav_entry, destination(activity));
        back(activity);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.id.nav_main, destination(activity));
        assertEquals("Rain", db.getEntry(1).title);

        openRow(activity, 0);
        field(activity, R.id.editTextTitle).setText("Storm");
        // The toolbar's up button raises the same prompt as the back key.
        click(upButton(activity));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.nav_main, destination(activity));
        assertEquals("Storm", db.getEntry(1).title);
    }

    /**
     * Returns the first ImageButton child of the toolbar, which this test uses as the up button.
     */
    private static View upButton(MainActivity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; ; i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
    }
}

/*
 * Covers the favourite and delete actions of the long-press popup on the list, and the
 * favourites-only screen. Rows are seeded through JournalDatabaseHelper, and
 * SettingsFragment.scheduleReminder adds an alarm so that tests can count AlarmManager alarms
 * before and after an action. starred reads the list adapter's spanned row to tell whether the
 * favourite icon is drawn.
 */
package com.cytedor;

import static com.cytedor.Launcher.answer;
import static com.cytedor.Launcher.choose;
import static com.cytedor.Launcher.drawer;
import static com.cytedor.Launcher.longPress;
import static com.cytedor.Launcher.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private final JournalDatabaseHelper db = new JournalDatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * Scans the row's image spans for the favourite icon's source name; a row without such a span
     * counts as not starred.
     */
    private static boolean starred(MainActivity activity, int position) {
        Spanned row = (Spanned) ((ListView) activity.findViewById(R.id.listView)).getAdapter().getItem(position);
        for (ImageSpan image : row.getSpans(0, row.length(), ImageSpan.class)) {
            if (image.getSource().equals("ic_favorite")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void longPressAddsAndRemovesTheFavouriteOnTheMainListAndKeepsTheReminder() {
        // The reminder time is a minute ahead, so it lies in the future when scheduled.
        long id = db.insertEntry("2024/01/01", 1, "Rain", "", "", System.currentTimeMillis() + 60000);
        SettingsFragment.scheduleReminder(RuntimeEnvironment.getApplication(), (int) id, System.currentTimeMillis() + 60000);
        MainActivity activity = Launcher.start().get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The baseline is taken after launch, so the final check compares against whatever the
        // start left scheduled.
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();

        PopupMenu popup = longPress(activity, 0);
        // The popup shows only the action that applies: remove is hidden while the entry is not a
        // favourite, and add is hidden once it is.
        assertFalse(popup.getMenu().findItem(R.id.removefromfavorites).isVisible());
        choose(popup, R.id.addtofavorites);
        // The favourite flag is checked only as non-zero.
        assertNotEquals(0, db.getEntry(id).favorite);
        assertTrue(starred(activity, 0));

        popup = longPress(activity, 0);
        assertFalse(popup.getMenu().findItem(R.id.addtofavorites).isVisible());
        choose(popup, R.id.removefromfavorites);
        assertEquals(0, db.getEntry(id).favorite);
        assertEquals(Arrays.asList("Rain"), titles(activity));
        assertFalse(starred(activity, 0));
        // Removing the favourite leaves the reminder alarm in place.
        assertEquals(scheduled, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void favouritesScreenListsOnlyFavouritesAndDropsRemovedOnes() {
        db.markFavorite(db.insertEntry("2024/01/02", 1, "Sea", "", "", 0));
        db.insertEntry("2024/01/01", 1, "Sand", "", "", 0);
        MainActivity activity = Launcher.start().get();
        drawer(activity, R.id.nav_favorites);

        assertEquals(Arrays.asList("Sea"), titles(activity));
        // The favourites screen hides the new-entry button.
        assertEquals(View.GONE, activity.findViewById(R.id.btnNewEntry).getVisibility());
        activity.searchView.setQuery("S", true);
        // Search and sort keep the favourites filter: S also matches Sand, yet only Sea is listed.
        assertEquals(Arrays.asList("Sea"), titles(activity));
        Launcher.menu(activity, R.id.title);
        assertEquals(Arrays.asList("Sea"), titles(activity));

        choose(longPress(activity, 0), R.id.removefromfavorites);
        // Removing the last favourite empties the list and shows the empty-list text view.
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void deleteAsksAndYesDropsTheRowAndItsReminder() {
        long id = db.insertEntry("2024/01/01", 1, "Rain", "", "", System.currentTimeMillis() + 60000);
        SettingsFragment.scheduleReminder(RuntimeEnvironment.getApplication(), (int) id, System.currentTimeMillis() + 60000);
        MainActivity activity = Launcher.start().get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();

        choose(longPress(activity, 0), R.id.delete);
        // Answering no keeps the row.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Rain"), titles(activity));

        choose(longPress(activity, 0), R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        assertNull(db.getEntry(id));
        // A confirmed delete hides the row from database reads and cancels its alarm, leaving one
        // alarm fewer than before.
        assertEquals(scheduled - 1, shadowOf(alarms).getScheduledAlarms().size());
    }
}

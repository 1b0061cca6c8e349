/*
 * Exercises the navigation drawer, the share and rate prompts shown at given launch counts, and
 * the order in which the back key acts on MainActivity. Launcher.drawer selects an item, and
 * settle runs the looper and draws frames so drawer animations finish before any state is read.
 * The launch counts live in the settings SharedPreferences, which carry over between
 * Launcher.start calls within one test, so consecutive starts act as later launches.
 */
package com.cytedor;

import static com.cytedor.Launcher.answer;
import static com.cytedor.Launcher.back;
import static com.cytedor.Launcher.destination;
import static com.cytedor.Launcher.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * The preferences file holding the launch counters; the rate test writes to it before
     * launching.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);

    /**
     * Opens the drawer on the start side, settles it and asserts that it is open, so later checks
     * that it closed mean something.
     */
    private static DrawerLayout openDrawer(MainActivity activity) {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        layout.openDrawer(GravityCompat.START);
        Launcher.settle(activity);
        assertTrue("drawer opened", layout.isDrawerOpen(GravityCompat.START));
        return layout;
    }

    /**
     * Returns the message text of the newest AlertDialog, or null when no dialog has been shown
     * yet.
     */
    private static String prompt() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Registers one activity for a view intent on the privacy link so the package manager can
     * resolve it. Until this runs, nothing handles that link.
     */
    private static void installBrowser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-developer.example/myjournal/privacy/")), browser);
    }

    @Test
    public void recommendStartsAShareChooserAndClosesTheDrawer() {
        MainActivity activity = Launcher.start().get();
        DrawerLayout layout = openDrawer(activity);
        drawer(activity, R.id.nav_recommend);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Try out"));
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void privacyPolicyOpensTheLinkOrSaysNothingCan() {
        MainActivity activity = Launcher.start().get();
        drawer(activity, R.id.nav_privacypolicy);
        // With no handler installed, the item only shows a toast and starts nothing.
        assertEquals("No application found to handle the link.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        installBrowser();
        // Reopened so that the drawer closing after a successful start can be observed.
        DrawerLayout layout = openDrawer(activity);
        drawer(activity, R.id.nav_privacypolicy);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.app-developer.example/myjournal/privacy/"), view.getData());
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void sharePromptShowsOnTheThirdStartOnly() {
        Launcher.start();
        Launcher.start();
        // Two launches raise the count without showing a prompt; only the third shows it.
        assertNull(prompt());
        MainActivity third = Launcher.start().get();
        assertTrue(prompt().startsWith("Would you like to share"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(third).getNextStartedActivity().getAction());

        Launcher.start();
        // A fourth launch adds no dialog, so the count of all dialogs shown in this test stays at
        // one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratePromptShowsOnTheFifthStartOnly() {
        // Presets the counter to four and the share-dialog key to one, so this launch is the fifth
        // and its latest dialog is the rate prompt.
        prefs.edit().putInt("opencount", 4).putInt("sharedialogid", 1).commit();
        Launcher.start();
        assertTrue(prompt().startsWith("Would you like to rate"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Nothing in the test environment resolves the rating link, so answering yes ends in the
        // same toast as a missing browser.
        assertEquals("No application found to handle the link.", ShadowToast.getTextOfLatestToast());

        Launcher.start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backClosesTheDrawerThenSearchThenLeavesOrGoesBack() {
        MainActivity activity = Launcher.start().get();
        DrawerLayout layout = openDrawer(activity);
        back(activity);
        assertFalse(layout.isDrawerOpen(GravityCompat.START));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).expandActionView();
        // Expanding the search item through the toolbar menu opens the search view.
        assertFalse(activity.searchView.isIconified());
        back(activity);
        assertTrue(activity.searchView.isIconified());
        // Back first closes the drawer and then collapses search; neither step leaves the app.
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        back(activity);
        // Only a third back press, on the main screen, moves the task to the background.
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        drawer(activity, R.id.nav_settings);
        back(activity);
        // From another drawer destination, back returns to the main list instead of leaving.
        assertEquals(R.id.nav_main, destination(activity));
    }
}

/*
 * One Robolectric test of the default launch. It checks for a support action bar titled "Journal"
 * with the drawer icon, a visible main container, a drawer menu holding each listed destination,
 * and a visible main text and new-entry button.
 */
package com.cytedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartShowsTheMainScreen() {
        MainActivity activity = Launcher.start().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Journal", toolbar.getTitle().toString());
        // ActionBarDrawerToggle puts a DrawerArrowDrawable on the toolbar, so this checks that the
        // drawer toggle is wired to it.
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContainer).getVisibility());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Only the presence of each item is checked, not their order or count.
        for (int id : new int[] {R.id.nav_main, R.id.nav_favorites, R.id.nav_settings, R.id.nav_backuprestore, R.id.nav_journallock, R.id.nav_recommend, R.id.nav_privacypolicy}) {
            assertNotNull(drawer.findItem(id));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNewEntry).getVisibility());
    }
}

/*
 * Robolectric tests of colour themes and backgrounds, which MainActivity reads from the "settings"
 * preferences when it starts. A theme is a status colour and an action colour: the status colour
 * goes to the status and navigation bars, the action colour to the toolbar, and both make the
 * drawer header gradient. Backgrounds are numbered from 1 in the "background" preference, while
 * the pager counts from 0. Choosing a background can also change the theme, the container colour
 * and the text colour.
 */
package com.cytedor;

import static com.cytedor.Launcher.click;
import static com.cytedor.Launcher.destination;
import static com.cytedor.Launcher.drawer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Uses Robolectric's native graphics mode, under which the drawable colours read below are
 * produced.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);

    /**
     * The status and action arguments are "#RRGGBB" strings. The header must be a two-stop
     * gradient with the status colour first.
     */
    private static void assertBars(MainActivity activity, String status, String action) {
        assertEquals(Color.parseColor(status), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor(status), activity.getWindow().getNavigationBarColor());
        assertEquals(Color.parseColor(action), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        GradientDrawable header = (GradientDrawable) ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).getBackground();
        assertArrayEquals(new int[] {Color.parseColor(status), Color.parseColor(action)}, header.getColors());
    }

    private static int containerColor(MainActivity activity) {
        // Reads the solid fill of the main fragment container, which is where the background's
        // base colour shows.
        return ((ColorDrawable) activity.findViewById(R.id.mainFragmentContainer).getBackground()).getColor();
    }

    @Test
    public void coloursButtonStepsThroughTheThemesAndTheyAreKept() {
        MainActivity activity = Launcher.start().get();
        // The default pair is purple and light purple. One press of the colours button moves to
        // the next pair and stores its status colour under "statusbarcolor".
        assertBars(activity, "#800080", "#BA55D3");
        drawer(activity, R.id.nav_settings);
        click(activity.findViewById(R.id.btnColors));
        assertBars(activity, "#A46426", "#D69658");
        assertEquals(Color.parseColor("#A46426"), prefs.getInt("statusbarcolor", 0));

        // A second start reads the stored theme, and the new-entry button takes the action colour
        // as its tint.
        MainActivity restarted = Launcher.start().get();
        assertBars(restarted, "#A46426", "#D69658");
        FloatingActionButton newEntry = restarted.findViewById(R.id.btnNewEntry);
        assertEquals(Color.parseColor("#D69658"), newEntry.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void coloursWrapToTheFirstThemeAfterTheLast() {
        // Seeding the dark pair, the last one in the cycle, shows that one press wraps back to the
        // default first pair.
        prefs.edit().putInt("statusbarcolor", Color.parseColor("#141414")).putInt("actionbarcolor", Color.parseColor("#3C3C3C")).commit();
        MainActivity activity = Launcher.start().get();
        assertBars(activity, "#141414", "#3C3C3C");
        drawer(activity, R.id.nav_settings);
        click(activity.findViewById(R.id.btnColors));
        assertBars(activity, "#800080", "#BA55D3");
    }

    @Test
    public void tappedBackgroundIsKeptWithItsColoursAndRebuildsTheMainScreen() {
        prefs.edit().putInt("background", 2).commit();
        MainActivity activity = Launcher.start().get();
        click(activity.findViewById(R.id.imageView));
        assertEquals(R.id.nav_backgrounds, destination(activity));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Background 2 opens at index 1, because pager indexes are the stored number minus one.
        assertEquals(1, pager.getCurrentItem());

        // The current primary fragment of the nav host's child manager is the backgrounds
        // fragment. Tapping the first child of its page view at index 2 picks background 3.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        click(((ViewGroup) ((BackgroundsFragment) shown).pageViews[2]).getChildAt(0));
        assertEquals(3, prefs.getInt("background", 0));
        // Background 3 also brings the dark theme and rebuilds the main screen with a dark
        // container and white text.
        assertBars(activity, "#141414", "#3C3C3C");
        assertEquals(R.id.nav_main, destination(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(Color.parseColor("#2E2E2E"), containerColor(activity));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.textView)).getCurrentTextColor());

        drawer(activity, R.id.nav_settings);
        // The settings entry for backgrounds opens on the page of the stored background, which is
        // now index 2.
        click(activity.findViewById(R.id.btnBackgrounds));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void unknownBackgroundNumberFallsBackToTheFirst() {
        // 9 is not a known background number, so the first background's light container colour and
        // black text are used.
        prefs.edit().putInt("background", 9).commit();
        MainActivity activity = Launcher.start().get();
        assertEquals(Color.parseColor("#E6D5F0"), containerColor(activity));
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.textView)).getCurrentTextColor());
    }
}

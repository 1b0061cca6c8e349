/*
 * Hosts the journal's single screen: a navigation drawer, an action bar driven by a NavController,
 * and a lock overlay, with entry, list and settings screens living in the nav host. onCreate wires
 * navigation, counts launches to decide on share or rate prompts, schedules a first daily
 * reminder, and opens an entry when the launching intent carries an "id" extra (onNewIntent does
 * the same for later intents). The options menu's item visibility follows the current destination,
 * re-evaluated whenever a fragment view is created. Shared state lives in the "settings"
 * preferences and in static fields of EntryFragment, which this class both reads and writes.
 * onPause shows the lock overlay and onResume offers biometric or password unlock.
 */
package com.cytedor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Single activity that owns the drawer, toolbar and lock screen, and routes menu actions to
 * MainFragment and EntryFragment through their static members and the "settings" preferences.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Built in onCreate with nav_main as the only top-level destination, so the toolbar shows the
     * drawer icon there and an up arrow elsewhere; onSupportNavigateUp depends on it being set
     * first.
     */
    public AppBarConfiguration appBarConfiguration;
    /**
     * Null until onCreateOptionsMenu runs; onBackPressed checks for null, and the sort handlers
     * read its query text to keep the current search when reloading.
     */
    public SearchView searchView;

    /**
     * Both colours are ARGB ints. The activity must already have a support action bar, or
     * requireNonNull throws, and its layout must contain nav_view with a header view at index 0.
     */
    public static void applyBarColors(Activity activity, int statusBarColor, int actionBarColor)
    {
        Window window = activity.getWindow();
        // Status and navigation bar colouring needs API 21; on older devices only the action bar
        // and drawer header change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.setStatusBarColor(statusBarColor);
            window.setNavigationBarColor(statusBarColor);
        }
        window.getDecorView().setBackgroundColor(Color.WHITE);

        ActionBar ab = ((AppCompatActivity)activity).getSupportActionBar();
        Objects.requireNonNull(ab);
        ColorDrawable cd = new ColorDrawable(actionBarColor);
        ab.setBackgroundDrawable(cd);

        NavigationView nv = activity.findViewById(R.id.nav_view);
        // Drawer header gradient runs from the status bar colour at the top-left to the action bar
        // colour at the bottom-right.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {statusBarColor, actionBarColor});
        nv.getHeaderView(0).setBackground(gd);
    }

    /**
     * Opens the system chooser with a plain-text message, so the user picks any app that accepts
     * ACTION_SEND text.
     */
    public static void shareApp(Activity activity)
    {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "MyJournal");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Try out MyJournal app! https://play.google.com/store/apps/details?id=com.cytedor");
        activity.startActivity(Intent.createChooser(sharingIntent, "Share with"));
    }

    public static void showToast(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads both colours from "settings", falling back to the colour resources when never saved,
     * then reveals mainContainer. Callers must invoke it after setSupportActionBar, because
     * applyBarColors needs the action bar.
     */
    public static void applyStoredColors(Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        applyBarColors(activity, sharedPreferences.getInt("statusbarcolor", ContextCompat.getColor(activity.getApplicationContext(), R.color.statusbarcolor)), sharedPreferences.getInt("actionbarcolor", ContextCompat.getColor(activity.getApplicationContext(), R.color.actionbarcolor)));
        activity.findViewById(R.id.mainContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Null views are ignored, which lets callers pass getCurrentFocus() directly when nothing has
     * focus.
     */
    public static void hideSoftInput(View view)
    {
        if (view == null)
        {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
        {
            // Hiding uses the view's window token, so any view attached to the window works, not
            // only the focused editor.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(View view)
    {
        if (view == null)
        {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
        {
            // Focus is requested before asking for the keyboard, because an implicit show only
            // applies to the view holding input focus.
            view.requestFocus();
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * With the drawer set in appBarConfiguration, up on nav_main opens the drawer and up elsewhere
     * pops the back stack; the superclass handles anything NavigationUI declines.
     */
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    /**
     * Three-way prompt shown when leaving a modified entry. It can be dismissed with back but not
     * by touching outside, and dismissing that way changes nothing.
     */
    public void showUnsavedChangesDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("MyJournal");
        dialog.setMessage("Save changes?");

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Save reuses the entry screen's own save button, so the save logic lives in one
                // place; btnSave must be in the current view hierarchy when this runs.
                MaterialButton saveButton = findViewById(R.id.btnSave);
                saveButton.performClick();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment);
                NavDestination navDestination = navController.getCurrentDestination();
                Objects.requireNonNull(navDestination);
                // Discard: unless already on nav_main, the back stack is popped up to and
                // including nav_main, then nav_main is opened fresh, leaving a single main screen
                // on the stack and dropping the edited entry.
                if (navDestination.getId() != R.id.nav_main)
                {
                    navController.popBackStack(R.id.nav_main, true);
                    navController.navigate(R.id.nav_main);
                }
            }
        });

        // Cancel has no action; the dialog closes and the user stays on the entry with edits
        // intact.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Two drawer items trigger actions instead of screens. Every selection still closes the drawer
     * and is passed to NavigationUI, whose result is returned.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.nav_recommend)
        {
            shareApp(this);
        }
        else if (item.getItemId() == R.id.nav_privacypolicy) {
            String url = "https://www.app-developer.example/myjournal/privacy/";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Checking for a handler first avoids the exception startActivity throws when no
            // installed app can open a web link.
            if (getPackageManager().resolveActivity(intent, 0) != null)
            {
                startActivity(intent);
            }
            else
            {
                showToast(getApplicationContext(), "No application found to handle the link.");
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        drawer.closeDrawer(GravityCompat.START);
        return NavigationUI.onNavDestinationSelected(item, navController);
    }

    /**
     * Back is resolved in priority order: close the open drawer, ask about unsaved entry edits,
     * collapse an expanded search, send the task to the background from nav_main, otherwise pop
     * normally.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            // entryModified is the static flag the entry screen and the reminder actions set;
            // while it is true, back goes to the dialog instead of leaving.
            if (navDestination.getId() == R.id.nav_entry && EntryFragment.entryModified)
            {
                showUnsavedChangesDialog();
            }
            else
            {
                if (searchView != null && !searchView.isIconified())
                {
                    searchView.onActionViewCollapsed();
                }
                else
                {
                    if (navDestination.getId() == R.id.nav_main)
                    {
                        // On nav_main the task is moved to the background rather than the activity
                        // being finished, so the journal is still running when reopened.
                        moveTaskToBack(true);
                    }
                    else
                    {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that lands on top of another activity in the same task is finished at once, so
        // only the task root builds the UI; any "id" extra it carried is not handled here.
        if (!isTaskRoot())
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        setSupportActionBar(toolbar);
        // nav_main is the only top-level destination, which together with the drawer layout
        // decides between hamburger and up arrow in the toolbar.
        AppBarConfiguration.Builder builder = new AppBarConfiguration.Builder(R.id.nav_main);
        builder.setDrawerLayout(drawer);
        appBarConfiguration = builder.build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // Replacing the listener that setupWithNavController installed routes drawer taps through
        // onNavigationItemSelected, which still delegates to NavigationUI.
        navigationView.setNavigationItemSelectedListener(this);

        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Launch counter capped at 5: it goes 0, 1, ... 5 over the first five launches and is not
        // written again after that.
        int count = sharedPreferences.getInt("opencount", 0);
        if (count < 5)
        {
            ++count;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("opencount", count);
            editor.apply();
        }
        // From the third launch on, the share prompt wins until answered; the rate prompt appears
        // only once the share prompt is answered and the count has reached 5. Example: launch 3
        // shows share; if answered, launch 5 shows rate.
        if (count >= 3 && sharedPreferences.getInt("sharedialogid", 0) != 1)
        {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("MyJournal");
            dialog.setMessage("Would you like to share MyJournal with your friends? It would mean a lot!");

            // Either answer stores sharedialogid = 1 so the prompt never returns; dismissing with
            // back stores nothing, so it shows again next launch.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("sharedialogid", 1);
                    editor.apply();

                    shareApp(MainActivity.this);
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("sharedialogid", 1);
                    editor.apply();
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.show();
        }
        else if (count >= 5 && sharedPreferences.getInt("ratedialogid", 0) != 1)
        {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("MyJournal");
            dialog.setMessage("Would you like to rate MyJournal? It would mean a lot!");

            // Either answer stores ratedialogid = 1; "Yes" then opens the store page only if some
            // app can handle the link, otherwise a toast explains.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("ratedialogid", 1);
                    editor.apply();
                    String url = "https://play.google.com/store/apps/details?id=com.cytedor";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (getPackageManager().resolveActivity(intent, 0) != null)
                    {
                        startActivity(intent);
                    }
                    else
                    {
                        showToast(getApplicationContext(), "No application found to handle the link.");
                    }
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("ratedialogid", 1);
                    editor.apply();
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.show();
        }

        // Runs only while "remind" is absent, i.e. on the first launch: any pending reminder with
        // request code 0 is cancelled, then one is scheduled 86,400,000 ms (one day) ahead and the
        // time recorded so later launches skip this block.
        if (!sharedPreferences.contains("remind"))
        {
            SettingsFragment.cancelReminder(getApplicationContext(), 0);
            long remindTime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
            SettingsFragment.scheduleReminder(getApplicationContext(), 0, remindTime);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("remind", remindTime);
            editor.apply();
        }

        // An "id" extra asks for an entry to be opened. When already on the entry screen the extra
        // is ignored, so an entry being edited is not overwritten.
        if (getIntent().hasExtra("id"))
        {
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            if (navDestination.getId() != R.id.nav_entry)
            {
                int entryId = getIntent().getIntExtra("id", 0);
                // An id of 0, also the default when the extra holds no int, means a new entry:
                // EntryFragment's static state is reset rather than loaded.
                if (entryId == 0)
                {
                    EntryFragment.resetState();
                }
                else
                {
                    // Copies every stored field into EntryFragment's statics and clears
                    // entryModified before navigating, because the entry screen reads its content
                    // from those statics.
                    JournalDatabaseHelper journalDatabaseHelper = new JournalDatabaseHelper(getApplicationContext());
                    JournalEntry journalEntry = journalDatabaseHelper.getEntry(entryId);
                    if (journalEntry != null)
                    {
                        EntryFragment.entryId = journalEntry.id;
                        EntryFragment.entryDate = journalEntry.date;
                        EntryFragment.emojiId = journalEntry.emoji;
                        EntryFragment.entryTitle = journalEntry.title;
                        EntryFragment.entryContent = journalEntry.content;
                        EntryFragment.entryFormat = journalEntry.settings;
                        EntryFragment.reminderTime = journalEntry.reminder;
                        EntryFragment.entryModified = false;
                    }
                    else
                    {
                        showToast(getApplicationContext(), "Entry does not exist, it was probably deleted.");
                    }
                }
                // Navigation happens even when the lookup failed, after the toast.
                navController.navigate(R.id.nav_entry);
            }
        }

        // Colours are applied last, once setSupportActionBar has given applyBarColors an action
        // bar.
        applyStoredColors(this);
    }

    /**
     * Builds the action bar menu, sets item visibility for the current destination, marks the
     * stored sort key, and installs the search and fragment-view listeners that keep items in step
     * with later navigation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        final MenuItem sortItem = menu.findItem(R.id.sort);
        final MenuItem copyItem = menu.findItem(R.id.copytext);
        final MenuItem reminderItem = menu.findItem(R.id.setremovereminder);
        // Caches the search widget in the field so onBackPressed and the sort handlers can reach
        // it.
        searchView = (SearchView) searchItem.getActionView();
        final NavController navController= Navigation.findNavController(this, R.id.nav_host_fragment);

        NavDestination navDestination = navController.getCurrentDestination();
        Objects.requireNonNull(navDestination);
        // Initial visibility: nav_main and nav_favorites show search and sort but hide copy and
        // reminder; nav_entry hides search and sort; any other destination hides all four.
        if (navDestination.getId() != R.id.nav_main)
        {
            if (navDestination.getId() != R.id.nav_favorites)
            {
                if (navDestination.getId() == R.id.nav_entry)
                {
                    searchItem.setVisible(false);
                    sortItem.setVisible(false);
                }
                else
                {
                    searchItem.setVisible(false);
                    sortItem.setVisible(false);
                    copyItem.setVisible(false);
                    reminderItem.setVisible(false);
                }
            }
            else
            {
                copyItem.setVisible(false);
                reminderItem.setVisible(false);
            }
        }
        else
        {
            copyItem.setVisible(false);
            reminderItem.setVisible(false);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Sort modes come in pairs sharing one menu item: 0/1 date, 2/3 title, 4/5 favourite, 6/7
        // reminder, 8/9 mood, 10/11 created, 12/13 updated. Either value of a pair checks the same
        // item; a value outside 0 to 13 checks none.
        switch (sharedPreferences.getInt("sort", 0))
        {
            case 0:
            case 1:
                menu.findItem(R.id.date).setChecked(true);
                break;
            case 2:
            case 3:
                menu.findItem(R.id.title).setChecked(true);
                break;
            case 4:
            case 5:
                menu.findItem(R.id.favorite).setChecked(true);
                break;
            case 6:
            case 7:
                menu.findItem(R.id.reminder).setChecked(true);
                break;
            case 8:
            case 9:
                menu.findItem(R.id.mood).setChecked(true);
                break;
            case 10:
            case 11:
                menu.findItem(R.id.created).setChecked(true);
                break;
            case 12:
            case 13:
                menu.findItem(R.id.updated).setChecked(true);
                break;
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                hideSoftInput(getCurrentFocus());
                searchView.clearFocus();
                NavDestination navDestination = navController.getCurrentDestination();
                Objects.requireNonNull(navDestination);
                MainFragment.loadEntries(getApplicationContext(), s, (navDestination.getId() == R.id.nav_favorites));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Only clearing the text reloads the full list; other edits return false and leave
                // the list alone until the query is submitted.
                if (s.isEmpty())
                {
                    NavDestination navDestination = navController.getCurrentDestination();
                    Objects.requireNonNull(navDestination);
                    MainFragment.loadEntries(getApplicationContext(), "", (navDestination.getId() == R.id.nav_favorites));
                    return true;
                }
                return false;
            }
        });

        // Registered recursively, so any fragment view creation, nested ones included, re-applies
        // menu visibility for the destination that is current at that moment; it also hides the
        // keyboard on every screen change.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                hideSoftInput(getCurrentFocus());
                NavDestination navDestination = navController.getCurrentDestination();
                Objects.requireNonNull(navDestination);
                if (navDestination.getId() == R.id.nav_main ||
                        navDestination.getId() == R.id.nav_favorites)
                {
                    searchItem.setVisible(true);
                    sortItem.setVisible(true);
                    copyItem.setVisible(false);
                    reminderItem.setVisible(false);
                }
                else
                {
                    if (navDestination.getId() == R.id.nav_entry)
                    {
                        // The search field is collapsed before its item is hidden, so returning to
                        // a list does not leave a stale query open.
                        searchView.onActionViewCollapsed();
                        searchItem.setVisible(false);
                        sortItem.setVisible(false);
                        copyItem.setVisible(true);
                        // The reminder item's title reflects the loaded entry: a non-zero
                        // reminderTime offers removal. When entryId is -1 the title is left as it
                        // was.
                        if (EntryFragment.entryId != -1)
                        {
                            if (EntryFragment.reminderTime != 0)
                            {
                                reminderItem.setTitle("Remove reminder");
                            }
                            else
                            {
                                reminderItem.setTitle("Set reminder");
                            }
                        }
                        reminderItem.setVisible(true);
                    }
                    else
                    {
                        searchView.onActionViewCollapsed();
                        searchItem.setVisible(false);
                        sortItem.setVisible(false);
                        copyItem.setVisible(false);
                        reminderItem.setVisible(false);
                    }
                }
            }
        }, true);

        return true;
    }

    /**
     * Mirrors the "id" handling in onCreate for intents delivered to the running instance, using
     * the new intent rather than getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        if (intent.hasExtra("id"))
        {
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            if (navDestination.getId() != R.id.nav_entry)
            {
                // As in onCreate, id 0 resets EntryFragment for a new entry and any other id loads
                // that row into its statics.
                int entryId = intent.getIntExtra("id", 0);
                if (entryId == 0)
                {
                    EntryFragment.resetState();
                }
                else
                {
                    JournalDatabaseHelper journalDatabaseHelper = new JournalDatabaseHelper(getApplicationContext());
                    JournalEntry journalEntry = journalDatabaseHelper.getEntry(entryId);
                    if (journalEntry != null)
                    {
                        EntryFragment.entryId = journalEntry.id;
                        EntryFragment.entryDate = journalEntry.date;
                        EntryFragment.emojiId = journalEntry.emoji;
                        EntryFragment.entryTitle = journalEntry.title;
                        EntryFragment.entryContent = journalEntry.content;
                        EntryFragment.entryFormat = journalEntry.settings;
                        EntryFragment.reminderTime = journalEntry.reminder;
                        EntryFragment.entryModified = false;
                    }
                    else
                    {
                        showToast(getApplicationContext(), "Entry does not exist, it was probably deleted.");
                    }
                }
                navController.navigate(R.id.nav_entry);
            }
        }
    }

    /**
     * Handles up, the seven sort toggles, copy and reminder actions. Returning false for unmatched
     * items, including up on an unmodified entry, leaves them to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        if (item.getItemId() == android.R.id.home)
        {
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            // Up on a modified entry is consumed here and shows the save prompt instead of
            // navigating.
            if (navDestination.getId() == R.id.nav_entry && EntryFragment.entryModified)
            {
                showUnsavedChangesDialog();
                return true;
            }
        }
        if (item.getItemId() == R.id.date)
        {
            final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Each sort item toggles within its pair: pressing date while sort is 0 stores 1, and
            // in any other state stores 0. Example: sort 3 (title pair) then date gives 0; date
            // again gives 1.
            if (sharedPreferences.getInt("sort", 0) == 0)
            {
                editor.putInt("sort", 1);
            }
            else
            {
                editor.putInt("sort", 0);
            }
            editor.apply();
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            // The list is reloaded with the current search text so the new order applies without
            // clearing the query.
            MainFragment.loadEntries(getApplicationContext(), searchView.getQuery().toString(), (navDestination.getId() == R.id.nav_favorites));
            item.setChecked(true);
            return true;
        }
        else if (item.getItemId() == R.id.title)
        {
            final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same toggle for the title pair: 2 becomes 3, any other value becomes 2.
            if (sharedPreferences.getInt("sort", 0) == 2)
            {
                editor.putInt("sort", 3);
            }
            else
            {
                editor.putInt("sort", 2);
            }
            editor.apply();
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            MainFragment.loadEntries(getApplicationContext(), searchView.getQuery().toString(), (navDestination.getId() == R.id.nav_favorites));
            item.setChecked(true);
            return true;
        }
        else if (item.getItemId() == R.id.favorite)
        {
            final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same toggle for the favourite pair: 4 becomes 5, any other value becomes 4.
            if (sharedPreferences.getInt("sort", 0) == 4)
            {
                editor.putInt("sort", 5);
            }
            else
            {
                editor.putInt("sort", 4);
            }
            editor.apply();
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            MainFragment.loadEntries(getApplicationContext(), searchView.getQuery().toString(), (navDestination.getId() == R.id.nav_favorites));
            item.setChecked(true);
            return true;
        }
        else if (item.getItemId() == R.id.reminder)
        {
            final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same toggle for the reminder pair: 6 becomes 7, any other value becomes 6.
            if (sharedPreferences.getInt("sort", 0) == 6)
            {
                editor.putInt("sort", 7);
            }
            else
            {
                editor.putInt("sort", 6);
            }
            editor.apply();
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            MainFragment.loadEntries(getApplicationContext(), searchView.getQuery().toString(), (navDestination.getId() == R.id.nav_favorites));
            item.setChecked(true);
            return true;
        }
        else if (item.getItemId() == R.id.mood)
        {
            final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same toggle for the mood pair: 8 becomes 9, any other value becomes 8.
            if (sharedPreferences.getInt("sort", 0) == 8)
            {
                editor.putInt("sort", 9);
            }
            else
            {
                editor.putInt("sort", 8);
            }
            editor.apply();
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            MainFragment.loadEntries(getApplicationContext(), searchView.getQuery().toString(), (navDestination.getId() == R.id.nav_favorites));
            item.setChecked(true);
            return true;
        }
        else if (item.getItemId() == R.id.created)
        {
            final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same toggle for the created pair: 10 becomes 11, any other value becomes 10.
            if (sharedPreferences.getInt("sort", 0) == 10)
            {
                editor.putInt("sort", 11);
            }
            else
            {
                editor.putInt("sort", 10);
            }
            editor.apply();
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            MainFragment.loadEntries(getApplicationContext(), searchView.getQuery().toString(), (navDestination.getId() == R.id.nav_favorites));
            item.setChecked(true);
            return true;
        }
        else if (item.getItemId() == R.id.updated)
        {
            final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same toggle for the updated pair: 12 becomes 13, any other value becomes 12.
            if (sharedPreferences.getInt("sort", 0) == 12)
            {
                editor.putInt("sort", 13);
            }
            else
            {
                editor.putInt("sort", 12);
            }
            editor.apply();
            NavDestination navDestination = navController.getCurrentDestination();
            Objects.requireNonNull(navDestination);
            MainFragment.loadEntries(getApplicationContext(), searchView.getQuery().toString(), (navDestination.getId() == R.id.nav_favorites));
            item.setChecked(true);
            return true;
        }
        else if (item.getItemId() == R.id.copytext)
        {
            TextView textViewEmoji = findViewById(R.id.textViewEmoji);
            EditText editTextDate = findViewById(R.id.editTextDate);
            EditText editTextTitle = findViewById(R.id.editTextTitle);
            EditText editTextContent = findViewById(R.id.editTextContent);
            // The views exist only while the entry screen is shown; elsewhere the item is consumed
            // without copying.
            if (textViewEmoji != null && editTextDate != null && editTextTitle != null && editTextContent != null)
            {
                // Fields are joined with blank lines: date text "D", title "T" and content "C"
                // give "D\n\nT\n\nC". The emoji view is required to exist but is not copied.
                String entryText = editTextDate.getText().toString() + "\n\n" + editTextTitle.getText().toString() + "\n\n" + editTextContent.getText().toString();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("MyJournal", entryText);
                clipboardManager.setPrimaryClip(clipData);
                showToast(getApplicationContext(), "Copied to clipboard.");
            }
            return true;
        }
        else if (item.getItemId() == R.id.setremovereminder)
        {
            // The item's current title decides the action, so the title strings set here and in
            // the fragment callback must match exactly.
            if (item.getTitle().equals("Set reminder"))
            {
                // Two steps: the date picker opens at today, and its callback opens a 12-hour time
                // picker at the current time; the reminder is stored only after both are
                // confirmed.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Calendar keeps the picker's zero-based month, so the value passes
                        // straight through.
                        calendar.set(year, month, day);
                        TimePickerDialog timePickerDialog = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                // Seconds are zeroed so the reminder falls on the chosen minute.
                                calendar.set(Calendar.SECOND, 0);
                                EntryFragment.reminderTime = calendar.getTimeInMillis();
                                // The reminder is held only in EntryFragment's static state and
                                // the entry is marked modified, so it is kept only when the entry
                                // is saved; back or up will prompt.
                                EntryFragment.entryModified = true;
                                TextView reminderLabel = findViewById(R.id.textView);
                                reminderLabel.setText("Reminder set at " + new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(EntryFragment.reminderTime));
                                reminderLabel.setVisibility(View.VISIBLE);
                                item.setTitle("Remove reminder");
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                        timePickerDialog.show();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
            else
            {
                // Zero means no reminder, the same value the fragment callback tests when choosing
                // this item's title.
                EntryFragment.reminderTime = 0;
                EntryFragment.entryModified = true;
                TextView reminderLabel = findViewById(R.id.textView);
                reminderLabel.setVisibility(View.GONE);
                item.setTitle("Set reminder");
            }
            return true;
        }
        return false;
    }

    /**
     * With a password set, content is hidden behind the lock screen as soon as the activity
     * pauses, so it is not visible when the user returns or in the recent-apps view.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (!sharedPreferences.getString("password", "").isEmpty())
        {
            findViewById(R.id.mainContent).setVisibility(View.GONE);
            findViewById(R.id.lockScreen).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each resume locks the screen again when a password is stored and offers biometric unlock
     * first; the password field stays available either way.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        final RelativeLayout mainContent = findViewById(R.id.mainContent);
        final RelativeLayout lockScreen = findViewById(R.id.lockScreen);
        final EditText passwordField = findViewById(R.id.editPassword);
        final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A password kept in plain text by an earlier version is replaced by its hash.
        if (!sharedPreferences.getString("password", "").isEmpty() && !sharedPreferences.contains("salt"))
        {
            // savePassword writes into the editor it is given and returns it, so apply() commits
            // that rewrite before the checks below run.
            JournalLockFragment.savePassword(sharedPreferences.edit(), sharedPreferences.getString("password", "")).apply();
        }
        if (!sharedPreferences.getString("password", "").isEmpty())
        {
            mainContent.setVisibility(View.GONE);
            lockScreen.setVisibility(View.VISIBLE);

            Executor executor = ContextCompat.getMainExecutor(this);
            // Callbacks run on the main thread through the main executor. Only success unlocks;
            // errors, including pressing "Use password", and failed attempts leave the lock screen
            // for the password field.
            BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    lockScreen.setVisibility(View.GONE);
                    // The password field is cleared on unlock so no typed text remains when the
                    // lock screen next appears.
                    passwordField.setText("");
                    mainContent.setVisibility(View.VISIBLE);
                }
            });

            BiometricPrompt.PromptInfo.Builder pb = new BiometricPrompt.PromptInfo.Builder();
            pb.setTitle("MyJournal");
            pb.setNegativeButtonText("Use password");
            biometricPrompt.authenticate(pb.build());
        }

        // The listener is attached on every resume, even without a password, replacing the
        // previous one. Only the IME Done action triggers a check.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    // Comparison is delegated to JournalLockFragment.passwordMatches, which reads
                    // the stored values from the same preferences.
                    if (JournalLockFragment.passwordMatches(sharedPreferences, passwordField.getText().toString())) {
                        hideSoftInput(getCurrentFocus());
                        lockScreen.setVisibility(View.GONE);
                        passwordField.setText("");
                        mainContent.setVisibility(View.VISIBLE);
                        return true;
                    }
                    else
                    {
                        // A wrong password clears the field and shows a toast; returning false
                        // then leaves the Done action to default handling.
                        passwordField.setText("");
                        showToast(getApplicationContext(), "Wrong password.");
                    }
                }
                return false;
            }
        });
    }
}

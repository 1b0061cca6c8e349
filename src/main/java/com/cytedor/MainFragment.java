/*
 * Shows the journal list, either every entry or only favorites, depending on the navigation
 * destination. onCreateView binds views into static fields, colors the header and background from
 * the chosen background drawable, and calls loadEntries. loadEntries queries the database with the
 * stored sort and fills entries and entryTexts, index-aligned lists behind the shared adapter.
 * Listeners elsewhere edit these statics directly, so they only work after onCreateView has run.
 * Rows are HTML spans whose images come from loadIconDrawable.
 */
package com.cytedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The static fields hold one view hierarchy at a time; every onCreateView overwrites them.
 */
public class MainFragment extends Fragment {
    public static ImageView headerImage;
    public static TextView emptyText;
    public static ListView entryList;
    public static ArrayList<JournalEntry> entries;
    /**
     * entryTexts.get(i) is the rendered row for entries.get(i); any insert or removal must hit
     * both lists at the same index.
     */
    public static ArrayList<CharSequence> entryTexts;
    /**
     * Built over entryTexts, so editing that list and then calling notifyDataSetChanged redraws
     * the rows.
     */
    public static ArrayAdapter<CharSequence> adapter;

    //returns icon drawable from resource
    public static Drawable loadIconDrawable(final Context context, String resourcename) {
        // Stays null when getIdentifier finds no drawable of that name (returns 0) or the drawable
        // fails to load.
        Drawable drawable = null;
        //try loading icon from resources
        int resid = context.getResources().getIdentifier(resourcename, "drawable", context.getPackageName());
        if (resid != 0) {
            if ((drawable = ContextCompat.getDrawable(context, resid)) != null) {
                // "ic_" names are icons, 22sp and tinted black with MULTIPLY; others, such as
                // "emoji3" from buildEntryHtml, get 26sp untinted.
                if (resourcename.startsWith("ic_")) {
                    // applyDimension scales sp by the display's font scaling; at a factor of 2.0
                    // this gives 44px, and the int cast truncates any fraction.
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, context.getResources().getDisplayMetrics());
                    // A drawable starts with empty bounds, so without setBounds it would take no
                    // space inside the text.
                    drawable.setBounds(0, 0, size, size);
                    drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                } else {
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, context.getResources().getDisplayMetrics());
                    drawable.setBounds(0, 0, size, size);
                }
            }
        }
        return drawable;
    }

    //returns html formatted entry string
    public static String buildEntryHtml(int emoji, String date, String title, String statusbarcolor, String favorite) {
        // Example: emoji 3, title "A & B", color "#800080" and favorite "" give an img with src
        // "emoji3" in two <big> tags, the date bold in purple, two line breaks and "A &amp; B".
        // Only the title is escaped; date, color and favorite are inserted as raw HTML.
        return "<big><big><img src=\"emoji" + emoji + "\" /></big></big> <b><font color=\"" + statusbarcolor + "\">" + date + "</font></b>" + favorite + "<br /><br />" + TextUtils.htmlEncode(title);
    }

    //resizes ListView to display its entire content
    public static void fitListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // Without an adapter there is nothing to measure, and the height stays as it was.
        if (adapter == null)
            return;
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row to measure.
            View listItem = adapter.getView(i, null, listView);
            // A spec of 0 is UNSPECIFIED with size 0, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count - 1. Example: padding 16, three rows of
        // 100px and a 2px divider give 316 + 4 = 320. With no rows the result is the padding minus
        // one divider.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    //loads list entries into UI list view
    public static void loadEntries(Context context, String searchText, boolean searchFavorites) {
        JournalDatabaseHelper databaseHelper = new JournalDatabaseHelper(context);
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Ordering string handed to the database helper; a setting outside 0–13 leaves it empty.
        String sort = "";
        //sort entries by setting
        int sortsetting = prefs.getInt("sort", 0);
        if (sortsetting == 0)
            sort = "date DESC, timecreated DESC";
        else if (sortsetting == 1)
            sort = "date ASC, timecreated ASC";
        else if (sortsetting == 2)
            sort = "title ASC, date DESC, timecreated DESC";
        else if (sortsetting == 3)
            sort = "title DESC, date DESC, timecreated DESC";
        else if (sortsetting == 4)
            sort = "favorite DESC, date DESC, timecreated DESC";
        else if (sortsetting == 5)
            sort = "favorite ASC, date DESC, timecreated DESC";
        else if (sortsetting == 6)
            sort = "reminder DESC, date DESC, timecreated DESC";
        else if (sortsetting == 7)
            sort = "reminder ASC, date DESC, timecreated DESC";
        else if (sortsetting == 8)
            sort = "emoji ASC, date DESC, timecreated DESC";
        else if (sortsetting == 9)
            sort = "emoji DESC, date DESC, timecreated DESC";
        else if (sortsetting == 10)
            sort = "timecreated DESC";
        else if (sortsetting == 11)
            sort = "timecreated ASC";
        else if (sortsetting == 12)
            sort = "timeupdated DESC";
        else if (sortsetting == 13)
            sort = "timeupdated ASC";

        //load entry list from local database
        if (searchText.isEmpty())
            entries = databaseHelper.getEntries(sort, searchFavorites);
        else
            entries = databaseHelper.searchEntries(searchText, sort, searchFavorites);

        // Rebuilt from scratch each load so its indexes match the new entries list.
        entryTexts = new ArrayList<>();
        //update UI list view from local database results
        if (!entries.isEmpty()) {
            emptyText.setVisibility(View.GONE);
            entryList.setVisibility(View.VISIBLE);
            // The ARGB int loses its alpha pair here: 0xFF800080 becomes "ff800080", then
            // "#800080" for the font tag.
            String statusbarcolor = "#" + Integer.toHexString(prefs.getInt("statusbarcolor", ContextCompat.getColor(context, R.color.statusbarcolor))).substring(2);
            //use html formatted entries instead of plain text
            for (JournalEntry entry : entries) {
                // Only flagged entries get the icon appended; its "ic_" name picks the tinted 22sp
                // branch of loadIconDrawable.
                String favorite = "";
                if (entry.favorite != 0)
                    favorite = " <img src=\"ic_favorite\" />";

                // The getter resolves both the "emojiN" and "ic_favorite" sources; the null tag
                // handler leaves unknown tags to Html's defaults.
                entryTexts.add(Html.fromHtml(MainFragment.buildEntryHtml(entry.emoji, entry.date, entry.title, statusbarcolor, favorite), new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String resourcename) {
                        return MainFragment.loadIconDrawable(context, resourcename);
                    }
                }, null));
            }
        } else {
            entryList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        // Replaces the static adapter, so code elsewhere notifies the adapter that is actually
        // attached.
        adapter = new ArrayAdapter<>(context, R.layout.list_item, entryTexts);
        entryList.setAdapter(adapter);
        // Runs on both branches, so the height also matches an empty adapter.
        fitListHeight(entryList);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View rootView = layoutInflater.inflate(R.layout.fragment_main, container, false);
        headerImage = rootView.findViewById(R.id.imageView);
        emptyText = rootView.findViewById(R.id.textView);
        entryList = rootView.findViewById(R.id.listView);
        FloatingActionButton btnNewEntry = rootView.findViewById(R.id.btnNewEntry);
        RelativeLayout mainFragmentContainer = rootView.findViewById(R.id.mainFragmentContainer);

        //load background preference
        SharedPreferences prefs = rootView.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The preference n picks drawable "bg" + n, default 1 (e.g. 3 gives "bg3"); an unknown n
        // falls back to bg1.
        int resid = getResources().getIdentifier("bg" + prefs.getInt("background", 1), "drawable", rootView.getContext().getPackageName());
        if (resid == 0)
            resid = R.drawable.bg1;
        //set background preference
        if (resid != 0) {
            Drawable drawable = null;
            if ((drawable = ContextCompat.getDrawable(rootView.getContext(), resid)) != null) {
                // Draws the background at its intrinsic size into a bitmap so one pixel can be
                // sampled below.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                //get color of specific point of bitmap
                int color = bitmap.getPixel(bitmap.getWidth() / 2 - 1, bitmap.getHeight() - 1);
                //change background
                mainFragmentContainer.setBackgroundColor(color);
                //change font color depending on background color brightness
                if (ColorUtils.calculateLuminance(color) < 0.5)
                    emptyText.setTextColor(Color.WHITE);

                //change margins of entry list
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) entryList.getLayoutParams();
                // Only the top margin is cleared; left, right and bottom keep their layout values.
                marginParams.setMargins(marginParams.leftMargin, 0, marginParams.rightMargin, marginParams.bottomMargin);

                //change background of header image
                headerImage.setBackground(drawable);
                //set dimensions to width/2 for header image
                int width = Resources.getSystem().getDisplayMetrics().widthPixels;
                //use the longer side in landscape mode if the display metrics are not rotated yet
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && Resources.getSystem().getDisplayMetrics().widthPixels < Resources.getSystem().getDisplayMetrics().heightPixels)
                    width = Resources.getSystem().getDisplayMetrics().heightPixels;
                // The header is half the chosen width, e.g. 1080px gives 540px.
                headerImage.getLayoutParams().height = width / 2;
                // The header is made visible only on this path, after a background drawable has
                // loaded.
                headerImage.setVisibility(View.VISIBLE);
            }
        }
        //change background button
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.nav_backgrounds);
            }
        });

        //load entries
        boolean favorites = false;
        // The current destination decides favorites mode, which drives loadEntries, the long-press
        // menu and the new-entry button. requireNonNull throws if there is no current destination.
        if (Objects.requireNonNull(NavHostFragment.findNavController(this).getCurrentDestination()).getId() == R.id.nav_favorites)
            favorites = true;
        loadEntries(rootView.getContext(), "", favorites);

        //show selected entry
        entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long viewid) {
                JournalDatabaseHelper databaseHelper = new JournalDatabaseHelper(rootView.getContext());
                // Re-reads the entry by id so the editor gets stored content; null means it is no
                // longer in the database.
                JournalEntry entry = databaseHelper.getEntry(MainFragment.entries.get(position).id);
                if (entry != null) {
                    //set already saved data in entry window
                    EntryFragment.entryId = entry.id;
                    EntryFragment.entryDate = entry.date;
                    EntryFragment.emojiId = entry.emoji;
                    EntryFragment.entryTitle = entry.title;
                    EntryFragment.entryContent = entry.content;
                    EntryFragment.entryFormat = entry.settings;
                    EntryFragment.reminderTime = entry.reminder;
                    // The values reach the editor through EntryFragment's static fields, so they
                    // are set before navigate.
                    EntryFragment.entryModified = false;
                    //open entry window
                    Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.nav_entry);
                } else
                    MainActivity.showToast(rootView.getContext(), "Entry does not exist, it was probably deleted.");
            }
        });

        //show entry interaction menu
        entryList.setOnItemLongClickListener(new ItemLongClickListener(rootView, prefs, favorites));

        // The new-entry button appears only on the full list; the favorites screen hides it.
        if (!favorites) {
            //set create new entry button background color
            btnNewEntry.setBackgroundTintList(ColorStateList.valueOf(prefs.getInt("actionbarcolor", ContextCompat.getColor(rootView.getContext(), R.color.actionbarcolor))));
            //create new entry
            btnNewEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EntryFragment.resetState();
                    Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.nav_entry);
                }
            });
        } else
            btnNewEntry.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a configuration change the header becomes half the current system width. Unlike
        // onCreateView, this step does not compare against the height.
        headerImage.getLayoutParams().height = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
    }
}

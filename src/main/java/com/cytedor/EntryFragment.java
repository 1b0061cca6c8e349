/*
 * Edits one journal entry kept in shared static fields. onCreateView fills the date, emoji, title
 * and content views from those fields and from a JSON format string. It then wires a date picker,
 * the emoji menu and formatting buttons, which change only the views and set entryModified. Save
 * validates the views, copies them back into the fields, and inserts or updates the row through
 * JournalDatabaseHelper. It then reschedules the entry's reminder, pushes the general reminder a
 * day ahead for a new entry, and returns to the main screen. The static fields must hold the entry
 * before the view is created, since onCreateView reads them only once.
 */
package com.cytedor;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields outlive any one fragment instance, so every EntryFragment, and
 * EmojiItemClickListener as well, works on one shared current entry.
 */
public class EntryFragment extends Fragment {
    
    /**
     * -1 means the entry has no database row yet; save then inserts it and stores the new row id
     * here.
     */
    public static int entryId = -1;
    /**
     * entryFormat is a JSON object string of content styling (bold, italic, color, size, align);
     * an empty or unparsable string loads as plain, start-aligned text.
     */
    public static String entryDate = "", entryTitle = "", entryContent = "", entryFormat = "";
    /**
     * The popup menu offers ids 1 to 10; 1 is the value resetState restores.
     */
    public static int emojiId = 1;
    /**
     * Reminder time in epoch milliseconds; 0 means none, so no label is shown and nothing is
     * scheduled on save.
     */
    public static long reminderTime = 0;
    /**
     * Set by the edit listeners here and in EmojiItemClickListener; cleared by resetState and
     * after a successful save.
     */
    public static boolean entryModified = false;

    /**
     * Builds a span holding one inline image whose source is emoji followed by the id, so id 3
     * gives emoji3. The ImageGetter looks that name up as a drawable resource in the app's own
     * package.
     */
    public static Spanned makeEmojiText(final Context context, int emojiId) {
        return Html.fromHtml("<img src=\"emoji" + emojiId + "\" />", new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                // getIdentifier returns 0 when no drawable has that name, which leaves the
                // returned drawable null.
                int drawableId = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
                if (drawableId != 0) {
                    drawable = ContextCompat.getDrawable(context, drawableId);
                    if (drawable != null) {
                        // Converts 36sp to pixels so the emoji follows the user's font scale; with
                        // a scaled density of 3 it is 108 px square.
                        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, context.getResources().getDisplayMetrics());
                        // Without bounds the drawable would have no size inside the text.
                        drawable.setBounds(0, 0, size, size);
                    }
                }
                return drawable;
            }
        }, null);
    }
    
    /**
     * Returns the shared fields to a blank new entry: no row, emoji 1, empty texts and format, no
     * reminder, not modified.
     */
    public static void resetState() {
        entryId = -1;
        entryDate = "";
        emojiId = 1;
        entryTitle = "";
        entryContent = "";
        entryFormat = "";
        reminderTime = 0;
        entryModified = false;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the view is attached, so the lookup through the activity finds this
        // fragment's title field.
        EditText editTextTitle = requireActivity().findViewById(R.id.editTextTitle);
        // An empty title marks a new or untitled entry, so the keyboard is requested for the title
        // at once.
        if (entryTitle.isEmpty()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            MainActivity.showSoftInput(editTextTitle);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_entry, container, false);
        
        TextView reminderLabel = rootView.findViewById(R.id.textView);
        TextView textViewEmoji = rootView.findViewById(R.id.textViewEmoji);
        EditText editTextDate = rootView.findViewById(R.id.editTextDate);
        EditText editTextTitle = rootView.findViewById(R.id.editTextTitle);
        EditText editTextContent = rootView.findViewById(R.id.editTextContent);

        MaterialButton btnBold = rootView.findViewById(R.id.btnBold);
        MaterialButton btnItalic = rootView.findViewById(R.id.btnItalic);
        MaterialButton btnColor = rootView.findViewById(R.id.btnColor);
        MaterialButton btnSize = rootView.findViewById(R.id.btnSize);
        MaterialButton btnAlign = rootView.findViewById(R.id.btnAlign);
        
        MaterialButton btnSave = rootView.findViewById(R.id.btnSave);
        
        // The label keeps its layout visibility unless a reminder is set; the time is formatted in
        // the default time zone.
        if (reminderTime != 0) {
            reminderLabel.setText("Reminder set at " + new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(reminderTime));
            reminderLabel.setVisibility(View.VISIBLE);
        }
        
        // The same settings file also holds the theme colors and the general reminder time used on
        // save.
        SharedPreferences preferences = rootView.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        
        // The date text uses the saved status bar color, falling back to the app's color resource.
        editTextDate.setTextColor(preferences.getInt("statusbarcolor", ContextCompat.getColor(rootView.getContext(), R.color.statusbarcolor)));
        editTextDate.setText(entryDate);
        
        // The tag carries the emoji id as an Integer; save casts it back, so the tag must hold one
        // before save runs.
        textViewEmoji.setTag(emojiId);
        textViewEmoji.setText(makeEmojiText(rootView.getContext(), emojiId));
        
        // Title and content are filled before their TextWatchers are attached below, so loading an
        // entry does not set entryModified.
        editTextTitle.setText(entryTitle);
        
        editTextContent.setText(entryContent);
        // Starts from a plain typeface so the stored style is applied to a known base.
        editTextContent.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        
        // A null format becomes empty, which makes the parse below throw and fall back to start
        // alignment.
        if (entryFormat == null || entryFormat.isEmpty()) {
            entryFormat = "";
        }
        
        try {
            // For example, a format with bold true, size 20 and align 1 gives bold 20sp centered
            // text; missing keys read as false or 0 through the opt getters.
            JSONObject obj = new JSONObject(entryFormat);
            if (obj.optBoolean("bold") && obj.optBoolean("italic")) {
                editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.BOLD_ITALIC));
            } else if (obj.optBoolean("bold") && !obj.optBoolean("italic")) {
                editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.BOLD));
            } else if (obj.optBoolean("italic")) {
                editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.ITALIC));
            }
            // has is checked first because optInt gives 0 for a missing key, which would mean a
            // fully transparent color or a zero text size.
            if (obj.has("color")) {
                editTextContent.setTextColor(obj.optInt("color"));
            }
            if (obj.has("size")) {
                editTextContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, obj.optInt("size"));
            }
            // Align code 1 is center and 2 is end; anything else, absent included, is start. Save
            // writes the same codes.
            if (obj.optInt("align") == 1) {
                editTextContent.setGravity(Gravity.CENTER);
            } else if (obj.optInt("align") == 2) {
                editTextContent.setGravity(Gravity.END);
            } else {
                editTextContent.setGravity(Gravity.START);
            }
        } catch (JSONException e) {
            // Unparsable or empty format keeps the plain style and start alignment.
            editTextContent.setGravity(Gravity.START);
        }
        
        // A single Calendar is shared by the picker and its listener. It starts at today, not at
        // the loaded date, and keeps the last picked date for the next time the picker opens.
        final Calendar calendar = Calendar.getInstance();
        
        // A new entry without a date gets today's date, in the same yyyy/MM/dd form that save
        // stores.
        if (entryDate.isEmpty()) {
            editTextDate.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(calendar.getTime()));
        }
        
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's month is 0-based like Calendar.MONTH, so it is stored unchanged.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                editTextDate.setText(simpleDateFormat.format(calendar.getTime()));
                entryModified = true;
            }
        };
        
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
                // The picker opens preset to the shared calendar's year, month and day.
                new DatePickerDialog(rootView.getContext(), dateSetListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        
        // The emoji view opens the popup menu, and the choice updates this view's tag and image.
        textViewEmoji.setOnClickListener(new EmojiClickListener(rootView, textViewEmoji));
        
        // Any title edit marks the entry modified; only afterTextChanged is needed.
        editTextTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                entryModified = true;
            }
        });
        
        // Content edits mark the entry modified in the same way.
        editTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                entryModified = true;
            }
        });
        
        btnBold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles bold and keeps italic as it is. Bold italic becomes italic, bold becomes
                // normal, italic becomes bold italic, and plain becomes bold.
                if (editTextContent.getTypeface().isBold() && editTextContent.getTypeface().isItalic()) {
                    editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.ITALIC));
                } else if (editTextContent.getTypeface().isBold() && !editTextContent.getTypeface().isItalic()) {
                    editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.NORMAL));
                } else if (editTextContent.getTypeface().isItalic()) {
                    editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.BOLD_ITALIC));
                } else {
                    editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.BOLD));
                }
                entryModified = true;
            }
        });
        
        btnItalic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles italic and keeps bold as it is, mirroring the bold button.
                if (editTextContent.getTypeface().isItalic() && editTextContent.getTypeface().isBold()) {
                    editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.BOLD));
                } else if (editTextContent.getTypeface().isItalic() && !editTextContent.getTypeface().isBold()) {
                    editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.NORMAL));
                } else if (editTextContent.getTypeface().isBold()) {
                    editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.BOLD_ITALIC));
                } else {
                    editTextContent.setTypeface(Typeface.create(editTextContent.getTypeface(), Typeface.ITALIC));
                }
                entryModified = true;
            }
        });
        
        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Step to the next preset color; unknown colors and the last one go back to black
                boolean changed = false;
                // Two fixed colors come first, then the first five actionBarColors. For example,
                // text in actionBarColors[1] moves to actionBarColors[2], and the last preset
                // wraps to the first.
                String[] colors = new String[]{ "#000000", "#646464", SettingsFragment.actionBarColors[0],
                        SettingsFragment.actionBarColors[1], SettingsFragment.actionBarColors[2], SettingsFragment.actionBarColors[3], SettingsFragment.actionBarColors[4] };
                for (int i = 0; i < colors.length; i++) {
                    if (editTextContent.getTextColors().getDefaultColor() == Color.parseColor(colors[i])) {
                        if (i < colors.length - 1) {
                            editTextContent.setTextColor(Color.parseColor(colors[i + 1]));
                        } else {
                            editTextContent.setTextColor(Color.parseColor(colors[0]));
                        }
                        changed = true;
                        break;
                    }
                }
                if (!changed) {
                    editTextContent.setTextColor(Color.parseColor(colors[0]));
                }
                entryModified = true;
            }
        });
        
        btnSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getTextSize is in pixels, so dividing by scaledDensity and rounding gives sp.
                // The cycle is 15, 20, 25 and back to 15, and any other size resets to 15. For
                // example, 60 px at scaled density 3 is 20sp, so the next size is 25sp.
                if (Math.round(editTextContent.getTextSize() / getResources().getDisplayMetrics().scaledDensity) == 15) {
                    editTextContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                } else if (Math.round((editTextContent.getTextSize() / getResources().getDisplayMetrics().scaledDensity)) == 20) {
                    editTextContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                } else {
                    editTextContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
                entryModified = true;
            }
        });
        
        btnAlign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextView adds TOP when no vertical gravity is given
                if (editTextContent.getGravity() == (Gravity.TOP | Gravity.START)) {
                    editTextContent.setGravity(Gravity.CENTER);
                } else if (editTextContent.getGravity() == Gravity.CENTER) {
                    editTextContent.setGravity(Gravity.END);
                } else {
                    editTextContent.setGravity(Gravity.START);
                }
                entryModified = true;
            }
        });
        
        // The save button takes the saved action bar color, falling back to the color resource.
        btnSave.setBackgroundTintList(ColorStateList.valueOf(preferences.getInt("actionbarcolor", ContextCompat.getColor(rootView.getContext(), R.color.actionbarcolor))));
        
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Date and title are required. An empty one stops the save with a toast before any
                // shared field is overwritten.
                if (editTextDate.getText().length() == 0) {
                    MainActivity.showSoftInput(editTextDate);
                    MainActivity.showToast(rootView.getContext(), "Please enter a date.");
                    return;
                }
                
                if (editTextTitle.getText().length() == 0) {
                    MainActivity.showSoftInput(editTextTitle);
                    MainActivity.showToast(rootView.getContext(), "Please enter a title.");
                    return;
                }
                
                // The shared fields now hold the saved values, so the next onCreateView shows
                // them.
                entryDate = editTextDate.getText().toString();
                // Unboxes the Integer tag set at load or by the emoji menu.
                emojiId = (int) textViewEmoji.getTag();
                entryTitle = editTextTitle.getText().toString();
                entryContent = editTextContent.getText().toString();
                
                // Only non-default styling is written, so black 15sp start-aligned text saves as
                // an empty object, while bold centered text saves bold true and align 1.
                JSONObject obj = new JSONObject();
                
                try {
                    if (editTextContent.getTypeface().isBold()) {
                        obj.put("bold", true);
                    }
                    if (editTextContent.getTypeface().isItalic()) {
                        obj.put("italic", true);
                    }
                    // The color is stored as an ARGB int, which the loader passes straight to
                    // setTextColor.
                    if (editTextContent.getTextColors().getDefaultColor() != Color.BLACK) {
                        obj.put("color", editTextContent.getTextColors().getDefaultColor());
                    }
                    // Uses the same pixel-to-sp rounding as the size button; 15 is the default and
                    // is not written.
                    if (Math.round(editTextContent.getTextSize() / getResources().getDisplayMetrics().scaledDensity) != 15) {
                        obj.put("size", Math.round(editTextContent.getTextSize() / getResources().getDisplayMetrics().scaledDensity));
                    }
                    // setGravity(END) reads back as TOP combined with END, so that combination is
                    // matched for code 2.
                    if (editTextContent.getGravity() == Gravity.CENTER) {
                        obj.put("align", 1);
                    } else if (editTextContent.getGravity() == (Gravity.TOP | Gravity.END)) {
                        obj.put("align", 2);
                    }
                    entryFormat = obj.toString();
                } catch (JSONException e) {
                    // On a JSON error the format is saved empty, which loads as plain text.
                    entryFormat = "";
                }
                
                // Recorded before the insert overwrites entryId, for the general reminder step
                // below.
                boolean newEntry = entryId == -1;
                JournalDatabaseHelper journalDatabaseHelper = new JournalDatabaseHelper(rootView.getContext());
                // An unsaved entry is inserted; its long row id is narrowed to int for the shared
                // field and the reminder id.
                if (entryId == -1) {
                    entryId = (int) journalDatabaseHelper.insertEntry(entryDate, emojiId, entryTitle, entryContent, entryFormat, reminderTime);
                } else {
                    // Nothing was updated, so store the entry as a new one
                    if (journalDatabaseHelper.updateEntry(entryId, entryDate, emojiId, entryTitle, entryContent, entryFormat, reminderTime) == 0) {
                        // updateEntry reports 0 rows changed, so the row id is replaced by the
                        // newly inserted one.
                        entryId = (int) journalDatabaseHelper.insertEntry(entryDate, emojiId, entryTitle, entryContent, entryFormat, reminderTime);
                    }
                }

                // Cancels the reminder under this entry's id, then schedules it again only when
                // reminderTime is set.
                SettingsFragment.cancelReminder(rootView.getContext(), entryId);
                if (reminderTime != 0) {
                    SettingsFragment.scheduleReminder(rootView.getContext(), entryId, reminderTime);
                }
                
                // Saving a new entry moves the general reminder, id 0, to one day from now, but
                // only when a remind time is stored. The new time is saved so
                // MainBroadcastReceiver can restore it after a reboot.
                if (newEntry) {
                    SharedPreferences preferences = rootView.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    if (preferences.getLong("remind", 0) != 0) {
                        SettingsFragment.cancelReminder(rootView.getContext(), 0);
                        // INTERVAL_DAY is 86,400,000 ms, so the next general reminder falls 24
                        // hours after the save.
                        long remindTime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
                        SettingsFragment.scheduleReminder(rootView.getContext(), 0, remindTime);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("remind", remindTime);
                        editor.apply();
                    }
                }
                
                // Popping up to and including nav_main, then navigating to it again, leaves a
                // fresh main screen with this editor off the back stack.
                NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
                navController.popBackStack(R.id.nav_main, true);
                navController.navigate(R.id.nav_main);
                // The fields now match what was stored, so the entry counts as unmodified.
                entryModified = false;
            }
        });
        return rootView;
    }
}

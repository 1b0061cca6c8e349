/*
 * On boot, schedules reminders again from stored data: the general reminder, id 0, from the remind
 * preference, and each entry's reminder from the database under the entry's id.
 */
package com.cytedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class MainBroadcastReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored.
        if (intent.getAction() != null) {
            // Alarms are lost on reboot, so schedule them again
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                long remindTime = preferences.getLong("remind", 0);
                // 0 means no general reminder is enabled.
                if (remindTime != 0) {
                    // Cancels, then schedules, in the same order EntryFragment uses on save.
                    SettingsFragment.cancelReminder(context, 0);
                    SettingsFragment.scheduleReminder(context, 0, remindTime);
                }
                ArrayList<JournalEntry> entries = new JournalDatabaseHelper(context).getEntriesWithReminders();
                if (!entries.isEmpty()) {
                    // Each entry's stored reminder time is used as is.
                    for (JournalEntry entry : entries) {
                        SettingsFragment.cancelReminder(context, entry.id);
                        SettingsFragment.scheduleReminder(context, entry.id, entry.reminder);
                    }
                }
            }
        }
    }
}

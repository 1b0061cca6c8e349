package com.cytedor;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles both alarm kinds: the daily reminder and per-entry reminders.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// An id of 0 marks the daily reminder; any other value is a journal entry id.
		int entryid = intent.getIntExtra("id", 0);

		if (entryid == 0)
		{
			// Daily reminder: show it and schedule the next one a day later.

			SettingsFragment.showNotification(context, 0, "How was your day?");

			SettingsFragment.cancelReminder(context, 0);

			// Each firing books the next day's reminder.
			SettingsFragment.scheduleReminder(context, 0, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
		}
		else
		{
			JournalDatabaseHelper db = new JournalDatabaseHelper(context);

			JournalEntry entry = db.getEntry(entryid);

			if (entry != null)
			{
				SettingsFragment.showNotification(context, entryid, entry.title);
			}

			// The reminder is cleared even when the entry no longer exists.
			db.clearReminder(entryid);
		}
	}
}

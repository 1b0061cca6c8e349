/*
 * Robolectric tests of reminders: per-entry alarms set from the entry menu, the daily reminder,
 * their notifications and the reboot path. Alarms are found in the shadow AlarmManager by
 * PendingIntent request code, where 0 is the daily reminder and any other code is an entry id.
 * Notifications are found by the same number cast to int. Each fired alarm or tapped notification
 * is followed by idling the main looper, so the app has handled it before the asserts. Entries are
 * inserted straight into JournalDatabaseHelper, whose last insertEntry argument is the reminder
 * time in milliseconds, with 0 meaning none.
 */
package com.cytedor;

import static com.cytedor.Launcher.answer;
import static com.cytedor.Launcher.click;
import static com.cytedor.Launcher.destination;
import static com.cytedor.Launcher.drawer;
import static com.cytedor.Launcher.menu;
import static com.cytedor.Launcher.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JournalDatabaseHelper db = new JournalDatabaseHelper(context);
    /**
     * A shadow over the real alarm service, so the alarms the app schedules can be listed and
     * fired by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The alarm scheduled under a request code: 0 for the daily reminder, else an entry's id. */
    private ShadowAlarmManager.ScheduledAlarm alarm(long id) {
        // This is a linear scan in which the first alarm with a matching request code wins. Null
        // means nothing is scheduled under that code, which several tests assert.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(long id) {
        // The shadow fires the alarm at once, whatever its trigger time, so past and far-future
        // times behave alike.
        alarms.fireAlarm(alarm(id));
        ShadowLooper.idleMainLooper();
    }

    private String notificationText(long id) {
        // Notification ids are ints, so the long id is narrowed. Null text means nothing was
        // posted under that id.
        Notification notification = shadowOf(notifications).getNotification((int) id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Taps the entry's notification: its intent reaches the running MainActivity. */
    private void tap(ActivityController<MainActivity> controller, long id) throws Exception {
        // The start caused by the content intent is recorded by Robolectric. That recorded intent
        // is then delivered to the running activity through newIntent, as a tap would be while the
        // app is open.
        shadowOf(notifications).getNotification((int) id).contentIntent.send();
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void entryReminderIsSetFiresAndOpensTheEntry() throws Exception {
        // A reminder of 0 means the entry starts without one.
        long id = db.insertEntry("2024/01/01", 1, "Rain", "", "", 0);
        ActivityController<MainActivity> controller = Launcher.start();
        MainActivity activity = controller.get();
        // Opens the first list row, which is the only entry here.
        openRow(activity, 0);

        // The menu item opens a date picker, and confirming it opens a time picker. DatePicker
        // months start at 0, so (2030, 0, 2) is 2 January 2030, which the label shows as
        // 2030/01/02.
        menu(activity, R.id.setremovereminder);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 0, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Reminder set at 2030/01/02 09:30", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        // With a reminder set, the same menu item now offers removal.
        assertEquals("Remove reminder", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.setremovereminder).getTitle().toString());
        click(activity.findViewById(R.id.btnSave));

        // The alarm and the stored reminder are checked only after saving. The trigger must equal
        // the entry's reminder and fall on the picked local date and time, with Calendar.MONTH
        // again 0 for January.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm(id).getTriggerAtMs());
        assertEquals(at.getTimeInMillis(), db.getEntry(id).reminder);
        assertEquals("2030 0 2 9 30", at.get(Calendar.YEAR) + " " + at.get(Calendar.MONTH) + " " + at.get(Calendar.DAY_OF_MONTH) + " " + at.get(Calendar.HOUR_OF_DAY) + " " + at.get(Calendar.MINUTE));

        // Firing posts a notification whose text is the entry title, and it clears the stored
        // reminder to 0.
        fire(id);
        assertEquals("Rain", notificationText(id));
        assertEquals(0, db.getEntry(id).reminder);

        // Tapping the notification opens that entry in the running activity.
        tap(controller, id);
        assertEquals(R.id.nav_entry, destination(activity));
        assertEquals("Rain", ((EditText) activity.findViewById(R.id.editTextTitle)).getText().toString());
    }

    @Test
    public void removeReminderHidesTheLabelAndSavesNone() {
        // The reminder is a minute ahead and is scheduled as the app would, so the opened entry
        // shows its label.
        long id = db.insertEntry("2024/01/01", 1, "Rain", "", "", System.currentTimeMillis() + 60000);
        SettingsFragment.scheduleReminder(context, (int) id, System.currentTimeMillis() + 60000);
        MainActivity activity = Launcher.start().get();
        openRow(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());

        // With a reminder present, the menu item removes it at once and hides the label. The save
        // then stores 0 and leaves no alarm under the entry's id.
        menu(activity, R.id.setremovereminder);
        assertEquals(View.GONE, activity.findViewById(R.id.textView).getVisibility());
        click(activity.findViewById(R.id.btnSave));
        assertEquals(0, db.getEntry(id).reminder);
        assertNull(alarm(id));
    }

    @Test
    public void savingANewEntryMovesTheDailyReminderAndAnEditDoesNot() {
        db.insertEntry("2024/01/01", 1, "Rain", "", "", 0);
        MainActivity activity = Launcher.start().get();
        // The time is an hour ahead, scheduled under code 0 and written to "remind", so any later
        // change can be told apart from it.
        long hour = System.currentTimeMillis() + 3600000L;
        SettingsFragment.scheduleReminder(context, 0, hour);
        context.getSharedPreferences("settings", 0).edit().putLong("remind", hour).commit();

        openRow(activity, 0);
        // Saving an existing entry leaves the daily reminder at that hour.
        click(activity.findViewById(R.id.btnSave));
        assertEquals(hour, alarm(0).getTriggerAtMs());
        assertEquals(hour, context.getSharedPreferences("settings", 0).getLong("remind", 0));

        click(activity.findViewById(R.id.btnNewEntry));
        ((EditText) activity.findViewById(R.id.editTextTitle)).setText("Sun");
        long before = System.currentTimeMillis();
        // Saving a new entry moves the daily reminder to one day (86400000 ms) after the save. The
        // bounds use the clock before and after the click, so a save at t gives a value from
        // before+1 day to now+1 day.
        click(activity.findViewById(R.id.btnSave));
        long remind = context.getSharedPreferences("settings", 0).getLong("remind", 0);
        assertEquals(remind, alarm(0).getTriggerAtMs());
        assertTrue(remind >= before + 86400000L && remind <= System.currentTimeMillis() + 86400000L);
    }

    @Test
    public void deletedEntryGetsNoNotificationAndAnOldOneTellsSo() throws Exception {
        // Both reminders sit at 5000 ms after the epoch, long past, but the shadow still fires
        // them on request.
        long shown = db.insertEntry("2024/01/01", 1, "Rain", "", "", 5000);
        long gone = db.insertEntry("2024/01/02", 1, "Sand", "", "", 5000);
        SettingsFragment.scheduleReminder(context, (int) shown, 5000);
        SettingsFragment.scheduleReminder(context, (int) gone, 5000);
        ActivityController<MainActivity> controller = Launcher.start();

        // An entry deleted before its alarm fires gets no notification.
        db.markDeleted(gone);
        fire(gone);
        assertNull(notificationText(gone));
        // This entry is notified and then deleted before the tap, so opening it reports the
        // missing entry by toast.
        fire(shown);
        db.markDeleted(shown);
        tap(controller, shown);
        assertEquals("Entry does not exist, it was probably deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyReminderIsSetAtFirstStartRepeatsAndFollowsTheCheckbox() {
        long before = System.currentTimeMillis();
        // A first start schedules the daily reminder about a day ahead and stores the same time
        // under "remind".
        MainActivity activity = Launcher.start().get();
        long remind = context.getSharedPreferences("settings", 0).getLong("remind", 0);
        assertEquals(remind, alarm(0).getTriggerAtMs());
        assertTrue(remind >= before + 86400000L && remind <= System.currentTimeMillis() + 86400000L);

        // After firing, the daily reminder posts its question and schedules itself again at least
        // a day after the test began.
        fire(0);
        assertEquals("How was your day?", notificationText(0));
        assertTrue(alarm(0).getTriggerAtMs() >= before + 86400000L);

        drawer(activity, R.id.nav_settings);
        CheckBox remindBox = activity.findViewById(R.id.checkBoxRemind);
        // The settings checkbox starts checked. Unchecking it cancels the code-0 alarm, and
        // checking it again schedules a new one after the test's start time.
        assertTrue(remindBox.isChecked());
        click(remindBox);
        assertNull(alarm(0));
        click(remindBox);
        assertTrue(alarm(0).getTriggerAtMs() > before);
    }

    @Test
    public void bootSchedulesTheDailyAndEntryRemindersAgain() {
        long id = db.insertEntry("2024/01/01", 1, "Rain", "", "", 5000);
        context.getSharedPreferences("settings", 0).edit().putLong("remind", 7000).commit();

        // A boot broadcast reschedules the daily reminder at the stored "remind" time and each
        // entry reminder at its saved time. Here they land at exactly 7000 and 5000, with no move
        // into the future, although both times are past.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(7000, alarm(0).getTriggerAtMs());
        assertEquals(5000, alarm(id).getTriggerAtMs());
    }
}

/*
 * Static helpers used across the app for reminders and notifications, plus the settings screen. A
 * reminder is an alarm broadcast to AlarmBroadcastReceiver whose request code is an id.
 * scheduleReminder creates or replaces it, and cancelReminder finds it and cancels it.
 * showNotification posts under that id a notification that opens MainActivity. The screen toggles
 * a daily reminder time kept in "remind", opens the backgrounds screen, and steps through bar
 * color themes held in two parallel arrays.
 */
package com.cytedor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

public class SettingsFragment extends Fragment {
    //color schemes
    public static String[] statusBarColors = {"#800080", "#A46426", "#B40000", "#046307", "#04A494", "#141414"};//purple, brown, red, green, cyan, darkgray
    /**
     * actionBarColors[i] pairs with statusBarColors[i], so the two arrays must keep the same
     * length and order.
     */
    public static String[] actionBarColors = {"#BA55D3", "#D69658", "#E60000", "#369539", "#36D6C6", "#3C3C3C"};

    //cancels a previously scheduled notification
    public static void cancelReminder(Context context, int id) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to cancel it. Matching ignores extras, so the "id" extra added when scheduling
        // makes no difference.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                alarmManager.cancel(pendingIntent);
        }
    }

    //schedules a notification for a specific time
    public static void scheduleReminder(Context context, int id, long reminder) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        // The extra carries the id to the receiver. The request code keeps each id's alarm
        // separate, so scheduling the same id again replaces the earlier alarm.
        intent.putExtra("id", id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // From KitKat on, set() may be delayed by the system, so setExact keeps the requested
            // time; older versions fire set() on time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminder, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, reminder, pendingIntent);
        }
    }

    //displays a notification that opens the app
    public static void showNotification(Context context, int id, String text) {
        //show notification to remind about an entry
        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("id", id);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and delivers this intent
            // to it instead of starting another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using id as the request code keeps separate PendingIntents per id, so one
            // notification's "id" extra does not overwrite another's.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MyJournal");
            builder.setContentTitle("MyJournal");
            builder.setContentText(text);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // Clears default sound, vibration and lights; vibration is set explicitly below and
            // sound stays off.
            notification.defaults = 0;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android O and later require a channel. Creating one with an existing id is
                    // allowed, so this can run on every call.
                    NotificationChannel notificationChannel = new NotificationChannel("MyJournal", "MyJournal", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableVibration(true);
                    // No delay, then 300ms of vibration; the null sound keeps the channel silent.
                    notificationChannel.setVibrationPattern(new long[]{0, 300});
                    notificationChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(notificationChannel);
                } else
                    notification.vibrate = new long[]{0, 300};
                notificationManager.notify(id, notification);
            }
        } catch (Exception e) {
            MainActivity.showToast(context, e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = layoutInflater.inflate(R.layout.fragment_settings, container, false);
        CheckBox checkBoxRemind = rootView.findViewById(R.id.checkBoxRemind);
        Button btnBackgrounds = rootView.findViewById(R.id.btnBackgrounds);
        Button btnColors = rootView.findViewById(R.id.btnColors);

        SharedPreferences prefs = rootView.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // "remind" stores the next reminder time in milliseconds, with 0 meaning off.
        checkBoxRemind.setChecked(prefs.getLong("remind", 0) != 0);
        checkBoxRemind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SharedPreferences.Editor editor = prefs.edit();
                if (checked) {
                    //set reminder status to on
                    long reminder = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
                    editor.putLong("remind", reminder);

                    //schedule daily reminder notification
                    SettingsFragment.scheduleReminder(rootView.getContext(), 0, reminder);
                } else {
                    editor.putLong("remind", 0);

                    //cancel scheduled daily reminder notification
                    SettingsFragment.cancelReminder(rootView.getContext(), 0);
                }
                editor.apply();
            }
        });
        btnBackgrounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.nav_backgrounds);
            }
        });
        btnColors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int statusbarcolor = prefs.getInt("statusbarcolor", 0);
                boolean found = false;
                SharedPreferences.Editor editor = prefs.edit();
                //find the current theme and switch to the next one
                for (int i = 0; i < statusBarColors.length; i++) {
                    // An unset color (0) matches at i = 0, so the first press gives theme 1.
                    // Example: "#A46426" at i = 1 moves to index 2 ("#B40000"), and index 5 wraps
                    // to 0.
                    if (statusbarcolor == 0 || statusbarcolor == Color.parseColor(statusBarColors[i])) {
                        //go to next theme
                        if (i < statusBarColors.length - 1) {
                            MainActivity.applyBarColors(requireActivity(), Color.parseColor(statusBarColors[i + 1]), Color.parseColor(actionBarColors[i + 1]));
                            editor.putInt("statusbarcolor", Color.parseColor(statusBarColors[i + 1]));
                            editor.putInt("actionbarcolor", Color.parseColor(actionBarColors[i + 1]));
                        }
                        //go to first theme
                        else {
                            MainActivity.applyBarColors(requireActivity(), Color.parseColor(statusBarColors[0]), Color.parseColor(actionBarColors[0]));
                            editor.putInt("statusbarcolor", Color.parseColor(statusBarColors[0]));
                            editor.putInt("actionbarcolor", Color.parseColor(actionBarColors[0]));
                        }
                        found = true;
                        break;
                    }
                }
                //if not applied, apply first theme
                if (!found) {
                    MainActivity.applyBarColors(requireActivity(), Color.parseColor(statusBarColors[0]), Color.parseColor(actionBarColors[0]));
                    editor.putInt("statusbarcolor", Color.parseColor(statusBarColors[0]));
                    editor.putInt("actionbarcolor", Color.parseColor(actionBarColors[0]));
                }
                // applyBarColors has already recolored the bars; apply only persists the choice in
                // the background.
                editor.apply();
            }
        });
        return rootView;
    }
}

package com.cytedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity as the launcher does, and acts on it as a user does. */
final class Launcher {
    static ActivityController<MainActivity> start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cytedor");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Runs the main looper on and draws two frames, as the screen would, so that the drawer's
     * animations (which advance in computeScroll, while drawing) end.
     */
    static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        for (int frame = 0; frame < 2; frame++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Selects an item of the action bar's menu, or of one of its submenus. */
    static void menu(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    static void back(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(activity);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    static void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which));
    }

    static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** The titles the main list shows, in order: each row ends with its title. */
    static List<String> titles(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = list.getAdapter().getItem(i).toString();
            titles.add(row.substring(row.lastIndexOf('\n') + 1));
        }
        return titles;
    }

    static void openRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row of the list and returns the popup menu it opens. */
    static PopupMenu longPress(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu popup, int id) {
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Selects an item of the drawer. */
    static void drawer(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle(activity);
    }
}

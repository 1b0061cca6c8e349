/*
 * Carries out the popup menu actions for one list row: add to favorites, remove from favorites, or
 * delete after confirmation. Each action writes to the database first. Only when that succeeds
 * does it edit MainFragment's static entries, entryTexts and adapter at the captured position.
 * Rebuilt rows use the same buildEntryHtml format as loadEntries, with per-action image getters.
 */
package com.cytedor;

import android.content.DialogInterface;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Supplies the root view for Context, the shared prefs and the favorites-screen flag.
     */
    final ItemLongClickListener parent;
    /**
     * Captured at long-press time; it must still index the same entry in both static lists when an
     * action runs.
     */
    final int position;

    MenuItemClickListener(ItemLongClickListener itemLongClickListener, int position) {
        //init values
        parent = itemLongClickListener;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.addtofavorites) {
            //mark entry as favorite by clicking on a menu item
            JournalDatabaseHelper databaseHelper = new JournalDatabaseHelper(parent.rootView.getContext());
            // markFavorite's return value becomes the in-memory flag, and only a nonzero value
            // redraws the row.
            MainFragment.entries.get(position).favorite = databaseHelper.markFavorite(MainFragment.entries.get(position).id);
            if (MainFragment.entries.get(position).favorite != 0) {
                //change favorite flag
                String statusbarcolor = "#" + Integer.toHexString(parent.prefs.getInt("statusbarcolor", ContextCompat.getColor(parent.rootView.getContext(), R.color.statusbarcolor))).substring(2);
                MainFragment.entryTexts.set(position, Html.fromHtml(MainFragment.buildEntryHtml(MainFragment.entries.get(position).emoji, MainFragment.entries.get(position).date, MainFragment.entries.get(position).title, statusbarcolor, " <img src=\"ic_favorite\" />"), new FavoriteImageGetter(this), null));
                //update UI favorite flag
                MainFragment.adapter.notifyDataSetChanged();
            }
            // Returns true even when marking fails, so the click counts as handled.
            return true;
        } else if (menuItem.getItemId() == R.id.removefromfavorites) {
            //remove entry's favorite flag by clicking on a menu item
            JournalDatabaseHelper databaseHelper = new JournalDatabaseHelper(parent.rootView.getContext());
            // A zero result from unmarkFavorite leaves both lists and the row untouched.
            if (databaseHelper.unmarkFavorite(MainFragment.entries.get(position).id) != 0) {
                //if in favorites screen, remove this entry
                if (parent.favorites) {
                    MainFragment.entryTexts.remove(position);
                    MainFragment.entries.remove(position);
                    MainFragment.adapter.notifyDataSetChanged();
                    MainFragment.fitListHeight(MainFragment.entryList);
                    if (MainFragment.entryList.getCount() == 0) {
                        MainFragment.entryList.setVisibility(View.GONE);
                        MainFragment.emptyText.setVisibility(View.VISIBLE);
                    }
                    //otherwise change favorite flag
                } else {
                    // On the full list the entry stays, its flag is cleared and the row is rebuilt
                    // without the icon, so the menu offers "add" next time.
                    MainFragment.entries.get(position).favorite = 0;
                    String statusbarcolor = "#" + Integer.toHexString(parent.prefs.getInt("statusbarcolor", ContextCompat.getColor(parent.rootView.getContext(), R.color.statusbarcolor))).substring(2);
                    MainFragment.entryTexts.set(position, Html.fromHtml(MainFragment.buildEntryHtml(MainFragment.entries.get(position).emoji, MainFragment.entries.get(position).date, MainFragment.entries.get(position).title, statusbarcolor, ""), new UnfavoriteImageGetter(this), null));
                    //update UI favorite flag
                    MainFragment.adapter.notifyDataSetChanged();
                }
            }
            return true;
        } else if (menuItem.getItemId() == R.id.delete) {
            //ask for confirmation and delete entry from local database
            AlertDialog deleteDialog = new AlertDialog.Builder(parent.rootView.getContext()).create();
            deleteDialog.setTitle("MyJournal");
            deleteDialog.setMessage("Are you sure you want to delete this entry?");
            // Only "Yes" deletes; "No" has an empty listener, so the dialog just closes.
            deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DeleteConfirmListener(this));
            deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            // Touches outside the dialog are ignored, while setCancelable(true) still lets back
            // dismiss it.
            deleteDialog.setCanceledOnTouchOutside(false);
            deleteDialog.setCancelable(true);
            deleteDialog.show();
            return true;
        }
        // Returning false for any other item leaves it unhandled here.
        return false;
    }
}

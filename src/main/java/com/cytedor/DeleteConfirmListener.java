/*
 * Handles the "Yes" button of the delete dialog. It cancels the entry's reminder alarm and marks
 * the entry deleted in the database. If that succeeds, it removes the row from MainFragment's
 * shared lists, refreshes the list and shows the empty text once nothing is left.
 */
package com.cytedor;

import android.content.DialogInterface;
import android.view.View;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Supplies the row position and, through its own parent, the root view that provides the
     * Context.
     */
    final MenuItemClickListener parent;

    DeleteConfirmListener(MenuItemClickListener menuItemClickListener) {
        this.parent = menuItemClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //cancel scheduled reminder for this entry
        SettingsFragment.cancelReminder(parent.parent.rootView.getContext(), MainFragment.entries.get(parent.position).id);
        //delete entry in local database
        JournalDatabaseHelper databaseHelper = new JournalDatabaseHelper(parent.parent.rootView.getContext());
        // The UI lists change only when markDeleted returns nonzero; the reminder is cancelled
        // before this check either way.
        if (databaseHelper.markDeleted(MainFragment.entries.get(parent.position).id) != 0) {
            //delete entry in UI list
            MainFragment.entryTexts.remove(parent.position);
            MainFragment.entries.remove(parent.position);
            MainFragment.adapter.notifyDataSetChanged();
            MainFragment.fitListHeight(MainFragment.entryList);
            if (MainFragment.entryList.getCount() == 0) {
                MainFragment.entryList.setVisibility(View.GONE);
                MainFragment.emptyText.setVisibility(View.VISIBLE);
            }
        }
    }
}

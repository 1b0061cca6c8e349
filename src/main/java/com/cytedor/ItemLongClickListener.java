/*
 * Answers a long press on a journal row by opening a popup menu. Its clicks go to a
 * MenuItemClickListener that holds this listener and the row position. That listener later reads
 * the root view, prefs and favorites flag back from these fields.
 */
package com.cytedor;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final View rootView;
    final SharedPreferences prefs;
    /**
     * True when the list shows only favorites; an unfavorited row is then removed instead of
     * redrawn.
     */
    final boolean favorites;

    ItemLongClickListener(View rootView, SharedPreferences prefs, boolean favorites) {
        //init values
        this.rootView = rootView;
        this.prefs = prefs;
        this.favorites = favorites;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long viewid) {
        //show popup menu
        PopupMenu popupMenu = new PopupMenu(rootView.getContext(), view);
        //assign popup menu item click listeners
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this, position));
        popupMenu.getMenuInflater().inflate(R.menu.menu_list, popupMenu.getMenu());
        //toggle addtofavorites/removefromfavorites menus based on each entry's status
        if (MainFragment.entries.get(position).favorite != 0)
            popupMenu.getMenu().findItem(R.id.addtofavorites).setVisible(false);
        else
            popupMenu.getMenu().findItem(R.id.removefromfavorites).setVisible(false);
        popupMenu.show();

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;//no further callback needed
    }
}

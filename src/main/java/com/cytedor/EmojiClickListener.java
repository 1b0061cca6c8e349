/*
 * Shows a popup menu, anchored to the tapped view, offering emojis 1 to 10 for an entry. Choosing
 * one is handed to EmojiItemClickListener, which updates textViewEmoji.
 */
package com.cytedor;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

class EmojiClickListener implements View.OnClickListener {

    final View rootView;
    final TextView textViewEmoji;

    EmojiClickListener(View rootView, TextView textViewEmoji) {
        this.rootView = rootView;
        this.textViewEmoji = textViewEmoji;
    }
    
    @Override
    public void onClick(View view) {
        PopupMenu popupMenu = new PopupMenu(rootView.getContext(), view);
        // Item ids equal emoji ids, so the picked item id can be stored as the emoji id without
        // mapping.
        for (int i = 1; i <= 10; i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, EntryFragment.makeEmojiText(rootView.getContext(), i));
        }
        popupMenu.setOnMenuItemClickListener(new EmojiItemClickListener(this));
        popupMenu.show();
    }
}

/*
 * Applies a choice from the emoji popup. The item id becomes textViewEmoji's tag, which
 * EntryFragment reads back as the emoji id on save; the item title becomes its text; and the entry
 * is marked modified.
 */
package com.cytedor;

import android.view.MenuItem;
import android.widget.PopupMenu;

class EmojiItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final EmojiClickListener clickListener;

    EmojiItemClickListener(EmojiClickListener clickListener) {
        this.clickListener = clickListener;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        clickListener.textViewEmoji.setTag(item.getItemId());
        clickListener.textViewEmoji.setText(item.getTitle());
        EntryFragment.entryModified = true;
        return true;
    }
}

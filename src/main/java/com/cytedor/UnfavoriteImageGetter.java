/*
 * Resolves <img> src names, in practice only the emoji image, when an unfavorited row's HTML is
 * rebuilt, via MainFragment.loadIconDrawable with the root view's context.
 */
package com.cytedor;

import android.graphics.drawable.Drawable;
import android.text.Html;

//loads icon from resources
class UnfavoriteImageGetter implements Html.ImageGetter {
    final MenuItemClickListener parent;

    UnfavoriteImageGetter(MenuItemClickListener menuItemClickListener) {
        this.parent = menuItemClickListener;
    }

    public Drawable getDrawable(String resourcename) {
        return MainFragment.loadIconDrawable(parent.parent.rootView.getContext(), resourcename);
    }
}

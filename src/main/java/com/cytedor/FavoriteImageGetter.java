/*
 * Resolves each <img> src name in a favorited row's HTML to a drawable via
 * MainFragment.loadIconDrawable, using the root view's context.
 */
package com.cytedor;

import android.graphics.drawable.Drawable;
import android.text.Html;

//loads icon from resources
class FavoriteImageGetter implements Html.ImageGetter {
    final MenuItemClickListener parent;

    FavoriteImageGetter(MenuItemClickListener menuItemClickListener) {
        this.parent = menuItemClickListener;
    }

    public Drawable getDrawable(String resourcename) {
        return MainFragment.loadIconDrawable(parent.parent.rootView.getContext(), resourcename);
    }
}

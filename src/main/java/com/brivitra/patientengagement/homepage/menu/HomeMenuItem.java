/*
 * Contract that every home menu entry meets. An entry gives an id, its display text, search
 * synonyms, an optional icon looked up with a Context, and an optional launch link.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageDataSource;

/**
 * An entry of the home page menus: its text, icon and the link it opens.
 */
public interface HomeMenuItem {

    String getId();

    CharSequence getDisplayText();

    String[] getSynonyms();

    @Nullable
    IImageDataSource getIcon(Context context);

    /**
     * May be null, so an entry can exist in a menu without opening anything.
     */
    @Nullable
    String getLaunchUri();
}

/*
 * Android boolean resource identifiers, held as static int constants in a class that cannot be
 * instantiated.
 */
package com.google.android.material;

public final class R$bool
{

    private R$bool()
    {
    }

    public static final int abc_action_bar_embed_tabs = 2131034127;
    public static final int abc_config_actionMenuItemAllCaps = 2131034128;
    public static final int mtrl_btn_textappearance_all_caps = 2131034130;
}

/*
 * Android drawable resource identifiers, held as static int fields and read by name, with no
 * methods and no state that changes after the class is initialized. Most fields are initialized
 * with constant expressions, so the compiler copies their values into any class that reads them.
 * Eight are blank finals given their values in the static block at the end. Code that reads one of
 * those eight loads it at runtime, and the first such read runs class initialization. Values rise
 * strictly from the top of the list to the bottom, the eight late-assigned ones included, so no
 * two fields here share a value.
 */
package com.google.android.material;

/**
 * The class is final and has only static members, so it cannot be subclassed and is used only
 * through its fields.
 */
public final class R$drawable
{

    /**
     * A private constructor that nothing in the class calls, so no instance is ever created.
     */
    private R$drawable()
    {
    }

    /**
     * This is the smallest value in the class. Each later field holds a larger value, which keeps
     * every id here distinct.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230731;
    public static final int abc_action_bar_item_background_material = 2131230732;
    public static final int abc_btn_borderless_material = 2131230733;
    public static final int abc_btn_check_material = 2131230734;
    public static final int abc_btn_check_material_anim = 2131230735;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230736;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230737;
    public static final int abc_btn_colored_material = 2131230738;
    public static final int abc_btn_default_mtrl_shape = 2131230739;
    public static final int abc_btn_radio_material = 2131230740;
    public static final int abc_btn_radio_material_anim = 2131230741;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230742;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230743;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230744;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230745;
    public static final int abc_cab_background_internal_bg = 2131230746;
    public static final int abc_cab_background_top_material = 2131230747;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230748;
    public static final int abc_control_background_material = 2131230749;
    public static final int abc_dialog_material_background = 2131230750;
    public static final int abc_edit_text_material = 2131230751;
    public static final int abc_ic_ab_back_material = 2131230752;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230753;
    public static final int abc_ic_clear_material = 2131230754;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230755;
    public static final int abc_ic_go_search_api_material = 2131230756;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230757;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230758;
    public static final int abc_ic_menu_overflow_material = 2131230759;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230760;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230761;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230762;
    public static final int abc_ic_search_api_material = 2131230763;
    public static final int abc_ic_voice_search_api_material = 2131230764;
    public static final int abc_item_background_holo_dark = 2131230765;
    public static final int abc_item_background_holo_light = 2131230766;
    public static final int abc_list_divider_material = 2131230767;
    public static final int abc_list_divider_mtrl_alpha = 2131230768;
    public static final int abc_list_focused_holo = 2131230769;
    public static final int abc_list_longpressed_holo = 2131230770;
    public static final int abc_list_pressed_holo_dark = 2131230771;
    public static final int abc_list_pressed_holo_light = 2131230772;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230773;
    public static final int abc_list_selector_background_transition_holo_light = 2131230774;
    public static final int abc_list_selector_disabled_holo_dark = 2131230775;
    public static final int abc_list_selector_disabled_holo_light = 2131230776;
    public static final int abc_list_selector_holo_dark = 2131230777;
    public static final int abc_list_selector_holo_light = 2131230778;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230779;
    public static final int abc_popup_background_mtrl_mult = 2131230780;
    public static final int abc_ratingbar_indicator_material = 2131230781;
    public static final int abc_ratingbar_material = 2131230782;
    public static final int abc_ratingbar_small_material = 2131230783;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230784;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230785;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230786;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230787;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230788;
    public static final int abc_seekbar_thumb_material = 2131230789;
    public static final int abc_seekbar_tick_mark_material = 2131230790;
    public static final int abc_seekbar_track_material = 2131230791;
    public static final int abc_spinner_mtrl_am_alpha = 2131230792;
    public static final int abc_spinner_textfield_background_material = 2131230793;
/**
 * The values jump from 2131230793 to 2131230796 here, so 2131230794 and 2131230795 are not held by
 * any field of this class.
 */
public static final int abc_switch_thumb_material = 2131230796;
    public static final int abc_switch_track_mtrl_alpha = 2131230797;
    public static final int abc_tab_indicator_material = 2131230798;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230799;
    public static final int abc_text_cursor_material = 2131230800;
/**
 * Another jump, from 2131230800 to 2131230804, so the three values in between belong to no field
 * here.
 */
public static final int abc_textfield_activated_mtrl_alpha = 2131230804;
    public static final int abc_textfield_default_mtrl_alpha = 2131230805;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;
    public static final int abc_textfield_search_material = 2131230808;
    public static final int abc_vector_test = 2131230809;
    /**
     * The sequence skips from 2131230809 to 2131230823 at this point. It is still ascending, just
     * not contiguous.
     */
    public static final int avd_hide_password = 2131230823;
    public static final int avd_show_password = 2131230824;
    public static final int btn_checkbox_checked_mtrl = 2131230862;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230863;
    public static final int btn_checkbox_unchecked_mtrl = 2131230864;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230865;
    public static final int btn_radio_off_mtrl = 2131230867;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230868;
    public static final int btn_radio_on_mtrl = 2131230869;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230870;
    public static final int design_fab_background = 2131230916;
    public static final int design_ic_visibility = 2131230917;
    public static final int design_ic_visibility_off = 2131230918;
    /**
     * A blank final, so the compiler does not treat it as a constant. The static block sets it to
     * 2131230919, which falls between its neighbours 2131230918 and 2131230920 and keeps the order
     * intact. Unlike those neighbours, it cannot be used as a switch case label or as an
     * annotation element value.
     */
    public static final int design_password_eye;
    public static final int design_snackbar_background = 2131230920;
    public static final int ic_clock_black_24dp = 2131231026;
    public static final int ic_keyboard_black_24dp = 2131231028;
    public static final int ic_mtrl_checked_circle = 2131231031;
    public static final int ic_mtrl_chip_checked_black = 2131231032;
    public static final int ic_mtrl_chip_checked_circle = 2131231033;
    public static final int ic_mtrl_chip_close_circle = 2131231034;
    public static final int material_cursor_drawable = 2131231050;
    /**
     * Another blank final. The static block sets it to 2131231051, between 2131231050 above and
     * 2131231052 below.
     */
    public static final int material_ic_calendar_black_24dp;
    public static final int material_ic_clear_black_24dp = 2131231052;
    /**
     * Set to 2131231053 in the static block, which fills the slot between 2131231052 and
     * 2131231054.
     */
    public static final int material_ic_edit_black_24dp;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231054;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231055;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231056;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231057;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231058;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231059;
    public static final int mtrl_dialog_background = 2131231141;
    /**
     * Starts a run from 2131231142 to 2131231147. In this run, four fields are assigned in the
     * static block and two are constants (2131231144 and 2131231146), and together they fill every
     * value.
     */
    public static final int mtrl_dropdown_arrow;
    public static final int mtrl_ic_arrow_drop_down;
    public static final int mtrl_ic_arrow_drop_up = 2131231144;
    public static final int mtrl_ic_cancel;
    public static final int mtrl_ic_error = 2131231146;
    /**
     * The last blank final in that run. It takes 2131231147, just below the constant 2131231148 on
     * the next field.
     */
    public static final int mtrl_navigation_bar_item_background;
    public static final int mtrl_popupmenu_background = 2131231148;
    public static final int mtrl_popupmenu_background_dark = 2131231149;
    public static final int mtrl_tabs_default_indicator = 2131231150;
    /**
     * Set to 2131231157 in the static block. The previous field holds 2131231150, so the six
     * values in between belong to no field here.
     */
    public static final int navigation_empty_icon;
    public static final int notification_action_background = 2131231158;
    public static final int notification_bg = 2131231159;
    public static final int notification_bg_low = 2131231160;
    public static final int notification_bg_low_normal = 2131231161;
    public static final int notification_bg_low_pressed = 2131231162;
    public static final int notification_bg_normal = 2131231163;
    public static final int notification_bg_normal_pressed = 2131231164;
    public static final int notification_icon_background = 2131231165;
    public static final int notification_template_icon_bg = 2131231166;
    public static final int notification_template_icon_low_bg = 2131231167;
    public static final int notification_tile_bg = 2131231168;
    public static final int notify_panel_notification_icon_bg = 2131231169;
    /**
     * The values jump from 2131231169 to 2131231239 here.
     */
    public static final int test_custom_background = 2131231239;
    public static final int tooltip_frame_dark = 2131231243;
    /**
     * This is the largest value in the class.
     */
    public static final int tooltip_frame_light = 2131231244;

    // Assigned at class initialization, so these are not compile-time constants
    static
    {
        // The static block runs once, when the class is first initialized. Java requires each
        // blank final declared above to be assigned exactly once, so deleting or repeating any
        // line here stops the class from compiling. The order of these assignments does not
        // matter, because none of them reads another field.
        design_password_eye = 2131230919;
        material_ic_calendar_black_24dp = 2131231051;
        material_ic_edit_black_24dp = 2131231053;
        mtrl_dropdown_arrow = 2131231142;
        mtrl_ic_arrow_drop_down = 2131231143;
        mtrl_ic_cancel = 2131231145;
        mtrl_navigation_bar_item_background = 2131231147;
        // This is the eighth and last assignment, matching the eight fields declared without an
        // initializer.
        navigation_empty_icon = 2131231157;
    }
}

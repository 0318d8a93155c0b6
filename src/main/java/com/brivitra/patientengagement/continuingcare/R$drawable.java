/*
 * Holds the integer identifiers of the app's drawable resources as public constants, one per
 * drawable name, so other code can refer to an image by name instead of by a raw number. The class
 * has no state beyond these constants and no behaviour: callers read a field and pass the int to
 * whatever API takes a drawable identifier. Each value is larger than the one declared before it,
 * and the names run in the same ASCII order. Because every field is a compile-time constant, other
 * classes get the number copied into them when they are compiled.
 */
package com.brivitra.patientengagement.continuingcare;

/**
 * Declared final with only a private constructor, so the class cannot be subclassed or
 * instantiated and works purely as a namespace of static constants.
 */
public final class R$drawable {

    /**
     * The only constructor is private and nothing in the class calls it, so no instance is ever
     * created; all access goes through the static fields.
     */
    private R$drawable() {}

    /**
     * Lowest identifier in the class. From here down, each value is greater than the one above it
     * and no two are equal, so any two of these constants can be told apart with a plain == or
     * used together as case labels in one switch. Since each field is static final with a constant
     * initializer, Java inlines the number into referencing classes; if a value here changes,
     * classes already compiled against the old value keep it until they are recompiled.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230731;

    public static final int abc_action_bar_item_background_material = 2131230732;

    public static final int abc_btn_borderless_material = 2131230733;

    public static final int abc_btn_check_material = 2131230734;

    /**
     * The _anim entry comes after abc_btn_check_material because a name that is a prefix of
     * another sorts first, and the value follows that order: 2131230734 and then 2131230735.
     */
    public static final int abc_btn_check_material_anim = 2131230735;

    /**
     * The three-digit suffixes 000 and 015 sort as text, not as numbers. Zero-padding to the same
     * width makes both orders agree here, and 2131230736 comes before 2131230737.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230736;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230737;

    public static final int abc_btn_colored_material = 2131230738;

    public static final int abc_btn_default_mtrl_shape = 2131230739;

    public static final int abc_btn_radio_material = 2131230740;

    public static final int abc_btn_radio_material_anim = 2131230741;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230742;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230743;

    /**
     * The five-digit suffixes 00001 and 00012 are also compared as text. Since they have the same
     * width, 00001 precedes 00012 and gets the smaller value, 2131230744 against 2131230745.
     */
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

    public static final int abc_star_black_48dp = 2131230794;

    public static final int abc_star_half_black_48dp = 2131230795;

    public static final int abc_switch_thumb_material = 2131230796;

    public static final int abc_switch_track_mtrl_alpha = 2131230797;

    public static final int abc_tab_indicator_material = 2131230798;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230799;

    public static final int abc_text_cursor_material = 2131230800;

    public static final int abc_text_select_handle_left_mtrl = 2131230801;

    public static final int abc_text_select_handle_middle_mtrl = 2131230802;

    public static final int abc_text_select_handle_right_mtrl = 2131230803;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230804;

    public static final int abc_textfield_default_mtrl_alpha = 2131230805;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;

    public static final int abc_textfield_search_material = 2131230808;

    /**
     * Values are not contiguous. This entry is 2131230809 and the next constant, action_x, is
     * 2131230812, so 2131230810 and 2131230811 appear nowhere in the class. A neighbour's
     * identifier cannot be worked out by adding 1 to this one.
     */
    public static final int abc_vector_test = 2131230809;

    public static final int action_x = 2131230812;

    public static final int arrowrightsmall = 2131230822;

    public static final int avd_hide_password = 2131230823;

    public static final int avd_show_password = 2131230824;

    public static final int bordered_banner = 2131230828;

    /**
     * The checkbox and radio entries come as pairs of a state name and a transition name, and each
     * pair sits next to each other in value order. Example: btn_checkbox_checked_mtrl is
     * 2131230862 and the checked-to-unchecked animation that follows is 2131230863.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230862;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230863;

    public static final int btn_checkbox_unchecked_mtrl = 2131230864;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230865;

    /**
     * btn_radio_off_mtrl is 2131230867 but the checkbox group above ends at 2131230865, so
     * 2131230866 is skipped. The radio group cannot be located from the checkbox group by a fixed
     * offset.
     */
    public static final int btn_radio_off_mtrl = 2131230867;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230868;

    public static final int btn_radio_on_mtrl = 2131230869;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230870;

    public static final int chevrondown = 2131230878;

    public static final int common_full_open_on_phone = 2131230884;

    /**
     * The common_ entries down to the last _normal_background form one unbroken run. Its 18 names
     * take 2131230885 through 2131230902 with no gaps, as dark and light variants, each with
     * focused, normal and normal_background forms plus one disabled form per style.
     */
    public static final int common_google_signin_btn_icon_dark = 2131230885;

    public static final int common_google_signin_btn_icon_dark_focused = 2131230886;

    public static final int common_google_signin_btn_icon_dark_normal = 2131230887;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230888;

    public static final int common_google_signin_btn_icon_disabled = 2131230889;

    public static final int common_google_signin_btn_icon_light = 2131230890;

    public static final int common_google_signin_btn_icon_light_focused = 2131230891;

    public static final int common_google_signin_btn_icon_light_normal = 2131230892;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131230893;

    public static final int common_google_signin_btn_text_dark = 2131230894;

    public static final int common_google_signin_btn_text_dark_focused = 2131230895;

    public static final int common_google_signin_btn_text_dark_normal = 2131230896;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131230897;

    public static final int common_google_signin_btn_text_disabled = 2131230898;

    public static final int common_google_signin_btn_text_light = 2131230899;

    public static final int common_google_signin_btn_text_light_focused = 2131230900;

    public static final int common_google_signin_btn_text_light_normal = 2131230901;

    public static final int common_google_signin_btn_text_light_normal_background = 2131230902;

    public static final int covid_quick_access_icon = 2131230910;

    /**
     * covid_status_white_circle_background is 2131230912, two more than covid_quick_access_icon at
     * 2131230910, so the value between them has no constant here.
     */
    public static final int covid_status_white_circle_background = 2131230912;

    public static final int design_fab_background = 2131230916;

    /**
     * design_ic_visibility sorts before design_ic_visibility_off because it is a prefix of that
     * name, which is why the shorter name takes 2131230917 and the longer one 2131230918.
     */
    public static final int design_ic_visibility = 2131230917;

    public static final int design_ic_visibility_off = 2131230918;

    public static final int design_password_eye = 2131230919;

    public static final int design_snackbar_background = 2131230920;

    public static final int fingerprint_dialog_error = 2131230938;

    public static final int fingerprint_dialog_fp_icon = 2131230939;

    public static final int googleg_disabled_color_18 = 2131230950;

    public static final int googleg_standard_color_18 = 2131230951;

    public static final int ic_arrow_down_24dp = 2131231024;

    public static final int ic_clock_black_24dp = 2131231026;

    public static final int ic_keyboard_black_24dp = 2131231028;

    public static final int ic_mtrl_checked_circle = 2131231031;

    public static final int ic_mtrl_chip_checked_black = 2131231032;

    public static final int ic_mtrl_chip_checked_circle = 2131231033;

    public static final int ic_mtrl_chip_close_circle = 2131231034;

    /**
     * info_button comes before information_circle_with_outline because '_' is lower than 'r' in
     * ASCII, so 2131231046 goes to the shorter name and 2131231047 to the longer one.
     */
    public static final int info_button = 2131231046;

    public static final int information_circle_with_outline = 2131231047;

    public static final int material_cursor_drawable = 2131231050;

    public static final int material_ic_calendar_black_24dp = 2131231051;

    public static final int material_ic_clear_black_24dp = 2131231052;

    public static final int material_ic_edit_black_24dp = 2131231053;

    /**
     * The four material_ic_keyboard_arrow_ entries sort left, next, previous, right and take
     * 2131231054 to 2131231057 in that order. Their values follow the spelling of the last word,
     * not a direction or page order.
     */
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231054;

    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231055;

    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231056;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231057;

    public static final int material_ic_menu_arrow_down_black_24dp = 2131231058;

    public static final int material_ic_menu_arrow_up_black_24dp = 2131231059;

    public static final int mtrl_dialog_background = 2131231141;

    public static final int mtrl_dropdown_arrow = 2131231142;

    public static final int mtrl_ic_arrow_drop_down = 2131231143;

    public static final int mtrl_ic_arrow_drop_up = 2131231144;

    public static final int mtrl_ic_cancel = 2131231145;

    public static final int mtrl_ic_error = 2131231146;

    public static final int mtrl_navigation_bar_item_background = 2131231147;

    public static final int mtrl_popupmenu_background = 2131231148;

    public static final int mtrl_popupmenu_background_dark = 2131231149;

    public static final int mtrl_tabs_default_indicator = 2131231150;

    public static final int mychart_epiclogoblack = 2131231151;

    public static final int mychart_epiclogoblack_inline = 2131231152;

    public static final int mychart_epiclogowhite = 2131231153;

    /**
     * nav_epiclogoblack is 2131231155 and the mychart_ entry just above is 2131231153, so
     * 2131231154 has no constant here. navigation_empty_icon follows nav_epiclogowhite because '_'
     * sorts before 'i'.
     */
    public static final int nav_epiclogoblack = 2131231155;

    public static final int nav_epiclogowhite = 2131231156;

    public static final int navigation_empty_icon = 2131231157;

    public static final int notification_action_background = 2131231158;

    /**
     * The notification_bg names and their _low, _low_normal, _low_pressed, _normal and
     * _normal_pressed forms take 2131231159 through 2131231164 in plain ASCII order. The shortest
     * name comes first and each longer variant follows the name it extends.
     */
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

    public static final int preference_list_divider_material = 2131231181;

    public static final int qr_code = 2131231224;

    /**
     * The read_indicator_ set has six suffixes, while unread_indicator_ below has the same six
     * plus dot. A read entry and its unread counterpart therefore do not differ by a fixed amount:
     * for beaker the values are 2131231226 and 2131231245, 19 apart, while for envelope they are
     * 2131231228 and 2131231248, 20 apart.
     */
    public static final int read_indicator_beaker = 2131231226;

    public static final int read_indicator_document = 2131231227;

    public static final int read_indicator_envelope = 2131231228;

    public static final int read_indicator_medkit = 2131231229;

    public static final int read_indicator_note = 2131231230;

    public static final int read_indicator_xray = 2131231231;

    public static final int test_custom_background = 2131231239;

    public static final int thumbnail_covidcredentials = 2131231240;

    public static final int thumbnail_shareeverywhere = 2131231241;

    public static final int thumbnail_videovisit = 2131231242;

    public static final int tooltip_frame_dark = 2131231243;

    public static final int tooltip_frame_light = 2131231244;

    public static final int unread_indicator_beaker = 2131231245;

    public static final int unread_indicator_document = 2131231246;

    /**
     * unread_indicator_dot has no read_indicator_ counterpart, and because it sorts between
     * document and envelope it pushes the later unread values up by one.
     */
    public static final int unread_indicator_dot = 2131231247;

    public static final int unread_indicator_envelope = 2131231248;

    public static final int unread_indicator_medkit = 2131231249;

    public static final int unread_indicator_note = 2131231250;

    public static final int unread_indicator_xray = 2131231251;

    public static final int video_icon = 2131231252;

    public static final int warning_banner_icon = 2131231253;

    public static final int wp_abnormal = 2131231255;

    public static final int wp_allergies_icon = 2131231264;

    public static final int wp_banner_background_default = 2131231278;

    public static final int wp_brokenlink_badge = 2131231280;

    public static final int wp_button_flat_disabled = 2131231283;

    public static final int wp_calendar = 2131231286;

    public static final int wp_checkmark = 2131231305;

    public static final int wp_circle_with_question_mark = 2131231307;

    public static final int wp_core_circle_background = 2131231312;

    public static final int wp_data_loading_error = 2131231313;

    /**
     * The empty and full dot indicators are 2131231315 and 2131231317, two apart, so the pair
     * cannot be swapped by adding or subtracting 1.
     */
    public static final int wp_dot_indicator_empty = 2131231315;

    public static final int wp_dot_indicator_full = 2131231317;

    public static final int wp_envelope_filled = 2131231325;

    public static final int wp_external_data = 2131231326;

    public static final int wp_external_data_badge = 2131231327;

    public static final int wp_external_data_error = 2131231328;

    /**
     * wp_external_h2g_organization sorts after the three wp_external_data names because 'd' is
     * lower than 'h', while wp_eye_crossed_out comes after all of them because "ex" is lower than
     * "ey".
     */
    public static final int wp_external_h2g_organization = 2131231329;

    public static final int wp_eye_crossed_out = 2131231331;

    public static final int wp_h2g_error = 2131231373;

    public static final int wp_health_issues_icon = 2131231375;

    /**
     * wp_ic_chevron_end comes before every wp_icon_ name because '_' is lower than 'o', giving it
     * 2131231379, below wp_icon_action_save at 2131231396.
     */
    public static final int wp_ic_chevron_end = 2131231379;

    public static final int wp_icon_action_save = 2131231396;

    public static final int wp_icon_call = 2131231409;

    public static final int wp_icon_cancel = 2131231411;

    public static final int wp_icon_check_in_online = 2131231415;

    public static final int wp_icon_circle_check = 2131231417;

    public static final int wp_icon_circle_check_outline = 2131231418;

    public static final int wp_icon_confirm = 2131231422;

    public static final int wp_icon_info = 2131231441;

    public static final int wp_icon_more_info = 2131231450;

    public static final int wp_icon_questionnaire = 2131231465;

    public static final int wp_icon_share = 2131231469;

    public static final int wp_immunizations_icon = 2131231486;

    public static final int wp_information_circle_outline = 2131231491;

    public static final int wp_magnifying_glass = 2131231500;

    public static final int wp_medications_icon = 2131231502;

    public static final int wp_notification_background = 2131231521;

    public static final int wp_onboarding_circle = 2131231566;

    public static final int wp_pdf_page_number_background = 2131231574;

    public static final int wp_progress_bar = 2131231580;

    /**
     * The two wp_pulsing_ names are ordered by their spelling as written, where 'd' is lower than
     * 't', so the _fg entry gets 2131231583 and the _bg entry 2131231584.
     */
    public static final int wp_pulsing_heard_fg = 2131231583;

    public static final int wp_pulsing_heart_bg = 2131231584;

    public static final int wp_refresh_icon = 2131231587;

    public static final int wp_share_everywhere_logo = 2131231600;

    public static final int wp_tutorial_back = 2131231622;

    public static final int wp_tutorial_forward = 2131231623;

    /**
     * The three page indicator names take three consecutive values, 2131231624 to 2131231626, with
     * the bare name first and the _default and _selected forms after it, following the prefix rule
     * used throughout.
     */
    public static final int wp_tutorial_page_indicator = 2131231624;

    public static final int wp_tutorial_page_indicator_default = 2131231625;

    public static final int wp_tutorial_page_indicator_selected = 2131231626;

    /**
     * Highest identifier in the class. The range from 2131230731 to 2131231641 covers 911 values,
     * but only 243 constants are declared, so most numbers in that span belong to no field here.
     * All of them stay below the int maximum of 2147483647.
     */
    public static final int yield_yellow = 2131231641;
}

/*
 * Holds a fixed table of named int constants, one per drawable resource, so that other code can
 * refer to each resource by name rather than by raw number. Every member is a static final int set
 * from a literal, which makes each one a compile-time constant: the Java compiler copies the
 * number into every class that uses it, and those classes keep the old number until they are
 * recompiled themselves. Across both blocks of declarations, the values rise in the same order
 * that the names sort by character code, and no two constants share a value. The class keeps no
 * state and needs no calls in any order.
 */
package com.brivitra.patientengagement.mychartnow;

/**
 * Resource identification class for drawable resources.
 */
public final class R$drawable
{
    //noinspection WeakerAccess
    public static final int bordered_banner = 2131230828;
    //noinspection WeakerAccess
    public static final int qr_code = 2131231224;
    //noinspection WeakerAccess
    public static final int video_icon = 2131231252;

    //noinspection WeakerAccess
    public static final int action_x = 2131230812;
    //noinspection WeakerAccess
    public static final int info_button = 2131231046;
    //noinspection WeakerAccess
    public static final int information_circle_with_outline = 2131231047;
    //noinspection WeakerAccess
    public static final int wp_abnormal = 2131231255;
    //noinspection WeakerAccess
    public static final int wp_allergies_icon = 2131231264;
    //noinspection WeakerAccess
    public static final int wp_banner_background_default = 2131231278;
    //noinspection WeakerAccess
    public static final int wp_brokenlink_badge = 2131231280;
    //noinspection WeakerAccess
    public static final int wp_button_flat_disabled = 2131231283;
    //noinspection WeakerAccess
    public static final int wp_calendar = 2131231286;
    //noinspection WeakerAccess
    public static final int wp_checkmark = 2131231305;
    //noinspection WeakerAccess
    public static final int wp_circle_with_question_mark = 2131231307;
    //noinspection WeakerAccess
    public static final int wp_core_circle_background = 2131231312;
    //noinspection WeakerAccess
    public static final int wp_data_loading_error = 2131231313;
    //noinspection WeakerAccess
    public static final int wp_dot_indicator_empty = 2131231315;
    //noinspection WeakerAccess
    public static final int wp_dot_indicator_full = 2131231317;
    //noinspection WeakerAccess
    public static final int wp_envelope_filled = 2131231325;
    //noinspection WeakerAccess
    public static final int wp_external_data = 2131231326;
    //noinspection WeakerAccess
    public static final int wp_external_data_badge = 2131231327;
    //noinspection WeakerAccess
    public static final int wp_external_data_error = 2131231328;
    //noinspection WeakerAccess
    public static final int wp_external_h2g_organization = 2131231329;
    //noinspection WeakerAccess
    public static final int wp_eye_crossed_out = 2131231331;
    //noinspection WeakerAccess
    public static final int wp_h2g_error = 2131231373;
    //noinspection WeakerAccess
    public static final int wp_health_issues_icon = 2131231375;
    //noinspection WeakerAccess
    public static final int wp_ic_chevron_end = 2131231379;
    //noinspection WeakerAccess
    public static final int wp_icon_action_save = 2131231396;
    //noinspection WeakerAccess
    public static final int wp_icon_call = 2131231409;
    //noinspection WeakerAccess
    public static final int wp_icon_cancel = 2131231411;
    //noinspection WeakerAccess
    public static final int wp_icon_check_in_online = 2131231415;
    //noinspection WeakerAccess
    public static final int wp_icon_circle_check = 2131231417;
    //noinspection WeakerAccess
    public static final int wp_icon_circle_check_outline = 2131231418;
    //noinspection WeakerAccess
    public static final int wp_icon_confirm = 2131231422;
    //noinspection WeakerAccess
    public static final int wp_icon_info = 2131231441;
    //noinspection WeakerAccess
    public static final int wp_icon_more_info = 2131231450;
    //noinspection WeakerAccess
    public static final int wp_icon_questionnaire = 2131231465;
    //noinspection WeakerAccess
    public static final int wp_icon_share = 2131231469;
    //noinspection WeakerAccess
    public static final int wp_immunizations_icon = 2131231486;
    //noinspection WeakerAccess
    public static final int wp_information_circle_outline = 2131231491;
    //noinspection WeakerAccess
    public static final int wp_magnifying_glass = 2131231500;
    //noinspection WeakerAccess
    public static final int wp_medications_icon = 2131231502;
    //noinspection WeakerAccess
    public static final int wp_notification_background = 2131231521;
    //noinspection WeakerAccess
    public static final int wp_now_activity_chevron_right = 2131231522;
    //noinspection WeakerAccess
    public static final int wp_now_activity_unread_badge = 2131231523;
    //noinspection WeakerAccess
    public static final int wp_now_close_menu_item_background = 2131231524;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient = 2131231525;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient_footer_left = 2131231526;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient_footer_right = 2131231527;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient_item_feed_header_background = 2131231528;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient_item_feed_header_background_end_afternoon = 2131231529;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient_item_feed_header_background_end_evening = 2131231530;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient_item_feed_header_background_end_morning = 2131231531;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient_item_feed_header_background_start_afternoon = 2131231532;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient_item_feed_header_background_start_evening = 2131231533;
    //noinspection WeakerAccess
    public static final int wp_now_context_inpatient_item_feed_header_background_start_morning = 2131231534;
    //noinspection WeakerAccess
    public static final int wp_now_icon = 2131231535;
    //noinspection WeakerAccess
    public static final int wp_now_icon_continuingcare = 2131231536;
    //noinspection WeakerAccess
    public static final int wp_now_icon_continuingcare_classic = 2131231537;
    //noinspection WeakerAccess
    public static final int wp_now_icon_custom_fdi = 2131231538;
    //noinspection WeakerAccess
    public static final int wp_now_icon_custom_fdi_classic = 2131231539;
    //noinspection WeakerAccess
    public static final int wp_now_icon_education = 2131231540;
    //noinspection WeakerAccess
    public static final int wp_now_icon_education_classic = 2131231541;
    //noinspection WeakerAccess
    public static final int wp_now_icon_inpatient_end = 2131231542;
    //noinspection WeakerAccess
    public static final int wp_now_icon_inpatient_location = 2131231543;
    //noinspection WeakerAccess
    public static final int wp_now_icon_inpatient_start = 2131231544;
    //noinspection WeakerAccess
    public static final int wp_now_icon_medications = 2131231545;
    //noinspection WeakerAccess
    public static final int wp_now_icon_medications_classic = 2131231546;
    //noinspection WeakerAccess
    public static final int wp_now_icon_messages = 2131231547;
    //noinspection WeakerAccess
    public static final int wp_now_icon_messages_classic = 2131231548;
    //noinspection WeakerAccess
    public static final int wp_now_icon_missing = 2131231549;
    //noinspection WeakerAccess
    public static final int wp_now_icon_moviecamera = 2131231550;
    //noinspection WeakerAccess
    public static final int wp_now_icon_mydocuments = 2131231551;
    //noinspection WeakerAccess
    public static final int wp_now_icon_mydocuments_classic = 2131231552;
    //noinspection WeakerAccess
    public static final int wp_now_icon_questionnaires = 2131231553;
    //noinspection WeakerAccess
    public static final int wp_now_icon_questionnaires_classic = 2131231554;
    //noinspection WeakerAccess
    public static final int wp_now_icon_requests = 2131231555;
    //noinspection WeakerAccess
    public static final int wp_now_icon_requests_classic = 2131231556;
    //noinspection WeakerAccess
    public static final int wp_now_icon_testresults = 2131231557;
    //noinspection WeakerAccess
    public static final int wp_now_icon_testresults_classic = 2131231558;
    //noinspection WeakerAccess
    public static final int wp_now_notification_background = 2131231559;
    //noinspection WeakerAccess
    public static final int wp_now_notification_background_switcher = 2131231560;
    //noinspection WeakerAccess
    public static final int wp_now_tab_icon_careteam = 2131231561;
    //noinspection WeakerAccess
    public static final int wp_now_tab_icon_education = 2131231562;
    //noinspection WeakerAccess
    public static final int wp_now_tab_icon_medications = 2131231563;
    //noinspection WeakerAccess
    public static final int wp_now_tab_icon_problems = 2131231564;
    //noinspection WeakerAccess
    public static final int wp_now_tab_icon_testresults = 2131231565;
    //noinspection WeakerAccess
    public static final int wp_onboarding_circle = 2131231566;
    //noinspection WeakerAccess
    public static final int wp_pdf_page_number_background = 2131231574;
    //noinspection WeakerAccess
    public static final int wp_progress_bar = 2131231580;
    //noinspection WeakerAccess
    public static final int wp_pulsing_heard_fg = 2131231583;
    //noinspection WeakerAccess
    public static final int wp_pulsing_heart_bg = 2131231584;
    //noinspection WeakerAccess
    public static final int wp_refresh_icon = 2131231587;
    //noinspection WeakerAccess
    public static final int wp_share_everywhere_logo = 2131231600;
    //noinspection WeakerAccess
    public static final int wp_tutorial_back = 2131231622;
    //noinspection WeakerAccess
    public static final int wp_tutorial_forward = 2131231623;
    //noinspection WeakerAccess
    public static final int wp_tutorial_page_indicator = 2131231624;
    //noinspection WeakerAccess
    public static final int wp_tutorial_page_indicator_default = 2131231625;
    //noinspection WeakerAccess
    public static final int wp_tutorial_page_indicator_selected = 2131231626;
    //noinspection WeakerAccess
    public static final int yield_yellow = 2131231641;

    /**
     * Starts a run in which each constant is exactly one more than the one before. From 2131230731
     * here to abc_vector_test at 2131230809 the values rise by 78 across 79 declarations, so the
     * run has no holes. Because these are constant variables, they can serve as case labels in a
     * switch, and a switch with two labels of equal value does not compile.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230731;
    public static final int abc_action_bar_item_background_material = 2131230732;
    public static final int abc_btn_borderless_material = 2131230733;
    public static final int abc_btn_check_material = 2131230734;
    public static final int abc_btn_check_material_anim = 2131230735;
    /**
     * The _000 and _015 suffixes sort as text, not as numbers, and their values are only one apart
     * (2131230736 and 2131230737). The digits in a name therefore say nothing about the distance
     * between values.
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
     * The same applies to the _00001 and _00012 names, which get 2131230744 and 2131230745 even
     * though their suffixes differ by eleven.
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
    /**
     * The cursor constant and the three select-handle constants come before the abc_textfield ones
     * because '_' (0x5F) sorts before 'f' (0x66). That is why handle_right at 2131230803 is
     * directly followed by textfield_activated at 2131230804.
     */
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
     * Ends the consecutive run at 2131230809. The next value in this block is 2131230822, and
     * action_x in the upper block takes 2131230812 inside that gap, which is the same place where
     * "action_x" sorts, between "abc_vector_test" and "arrowrightsmall".
     */
    public static final int abc_vector_test = 2131230809;
    /**
     * These three values, 2131230822 to 2131230824, are consecutive.
     */
    public static final int arrowrightsmall = 2131230822;
    public static final int avd_hide_password = 2131230823;
    public static final int avd_show_password = 2131230824;
    /**
     * Follows avd_show_password at 2131230824 with a gap up to 2131230862. bordered_banner in the
     * upper block holds 2131230828 inside that gap, matching where its name sorts, between "avd_"
     * and "btn_".
     */
    public static final int btn_checkbox_checked_mtrl = 2131230862;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230863;
    public static final int btn_checkbox_unchecked_mtrl = 2131230864;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230865;
    /**
     * The checkbox run ends at 2131230865 and this radio run starts at 2131230867. No shown
     * constant holds 2131230866.
     */
    public static final int btn_radio_off_mtrl = 2131230867;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230868;
    public static final int btn_radio_on_mtrl = 2131230869;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230870;
    /**
     * Stands alone at 2131230878, with gaps on both sides that no shown constant fills.
     */
    public static final int chevrondown = 2131230878;
    /**
     * Begins a run of 19 consecutive values, from 2131230884 to 2131230902 on the last
     * light_normal_background constant. The names within the run alternate between dark and light
     * groups in sort order, with icon names before text names.
     */
    public static final int common_full_open_on_phone = 2131230884;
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
    /**
     * 2131230910 is followed by 2131230912 on the next line. The value 2131230911 between them
     * belongs to no shown constant.
     */
    public static final int covid_quick_access_icon = 2131230910;
    public static final int covid_status_white_circle_background = 2131230912;
    /**
     * These five values, 2131230916 to 2131230920, are consecutive, so design_ names sort together
     * before the fingerprint_ pair.
     */
    public static final int design_fab_background = 2131230916;
    public static final int design_ic_visibility = 2131230917;
    public static final int design_ic_visibility_off = 2131230918;
    public static final int design_password_eye = 2131230919;
    public static final int design_snackbar_background = 2131230920;
    /**
     * The two fingerprint_ values, 2131230938 and 2131230939, are consecutive. A gap follows up to
     * the pair at 2131230950.
     */
    public static final int fingerprint_dialog_error = 2131230938;
    public static final int fingerprint_dialog_fp_icon = 2131230939;
    public static final int googleg_disabled_color_18 = 2131230950;
    public static final int googleg_standard_color_18 = 2131230951;
    /**
     * Here the values step by two (2131231024, 2131231026, 2131231028), then continue
     * consecutively from 2131231031 to 2131231034. The skipped numbers are not held by any shown
     * constant.
     */
    public static final int ic_arrow_down_24dp = 2131231024;
    public static final int ic_clock_black_24dp = 2131231026;
    public static final int ic_keyboard_black_24dp = 2131231028;
    public static final int ic_mtrl_checked_circle = 2131231031;
    public static final int ic_mtrl_chip_checked_black = 2131231032;
    public static final int ic_mtrl_chip_checked_circle = 2131231033;
    public static final int ic_mtrl_chip_close_circle = 2131231034;
    /**
     * Starts ten consecutive values, 2131231050 to 2131231059. info_button at 2131231046 and
     * information_circle_with_outline at 2131231047 from the upper block fall between
     * ic_mtrl_chip_close_circle at 2131231034 and this constant, matching "info" sorting after
     * "ic_" and before "material".
     */
    public static final int material_cursor_drawable = 2131231050;
    public static final int material_ic_calendar_black_24dp = 2131231051;
    public static final int material_ic_clear_black_24dp = 2131231052;
    public static final int material_ic_edit_black_24dp = 2131231053;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231054;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231055;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231056;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231057;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231058;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231059;
    /**
     * Starts a run of 13 consecutive values, 2131231141 to 2131231153, over the mtrl_ constants
     * and the three constants after them.
     */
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
     * One value, 2131231154, is skipped between the previous line and this one. From here to
     * notify_panel_notification_icon_bg at 2131231169, each step is exactly one.
     */
    public static final int nav_epiclogoblack = 2131231155;
    public static final int nav_epiclogowhite = 2131231156;
    /**
     * Follows the nav_ constants because "nav_" sorts before "navi", since '_' (0x5F) is below 'i'
     * (0x69). So 2131231156 is followed by 2131231157 here.
     */
    public static final int navigation_empty_icon = 2131231157;
    public static final int notification_action_background = 2131231158;
    /**
     * The bg constants show how prefixes sort: notification_bg at 2131231159 comes before
     * notification_bg_low at 2131231160 and its _normal and _pressed variants, and only then
     * notification_bg_normal at 2131231163.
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
    /**
     * Stands alone at 2131231181, with a wide gap up to 2131231226.
     */
    public static final int preference_list_divider_material = 2131231181;
    /**
     * Starts six consecutive values, 2131231226 to 2131231231. qr_code at 2131231224 in the upper
     * block sorts just before this one, and 2131231225 between them is held by no shown constant.
     */
    public static final int read_indicator_beaker = 2131231226;
    public static final int read_indicator_document = 2131231227;
    public static final int read_indicator_envelope = 2131231228;
    public static final int read_indicator_medkit = 2131231229;
    public static final int read_indicator_note = 2131231230;
    public static final int read_indicator_xray = 2131231231;
    /**
     * Starts the last consecutive run in this block. It goes from 2131231239 up to
     * unread_indicator_xray at 2131231251.
     */
    public static final int test_custom_background = 2131231239;
    public static final int thumbnail_covidcredentials = 2131231240;
    public static final int thumbnail_shareeverywhere = 2131231241;
    public static final int thumbnail_videovisit = 2131231242;
    public static final int tooltip_frame_dark = 2131231243;
    public static final int tooltip_frame_light = 2131231244;
    /**
     * The unread_indicator_ names mirror the read_indicator_ names, but they are not a fixed
     * distance apart. Beaker goes from 2131231226 to 2131231245, a difference of 19, while
     * envelope goes from 2131231228 to 2131231248, a difference of 20. The shift comes from
     * unread_indicator_dot, which has no read_indicator_ counterpart, so neither value can be
     * computed from the other.
     */
    public static final int unread_indicator_beaker = 2131231245;
    public static final int unread_indicator_document = 2131231246;
    /**
     * Sorting between "document" and "envelope" puts this at 2131231247, which moves each later
     * unread_indicator_ value up by one compared with its read_indicator_ counterpart.
     */
    public static final int unread_indicator_dot = 2131231247;
    public static final int unread_indicator_envelope = 2131231248;
    public static final int unread_indicator_medkit = 2131231249;
    public static final int unread_indicator_note = 2131231250;
    /**
     * Closes the consecutive run at 2131231251. The next value in this block skips to 2131231253.
     */
    public static final int unread_indicator_xray = 2131231251;
    /**
     * Holds 2131231253, the highest value in this block. video_icon in the upper block takes
     * 2131231252, between unread_indicator_xray and this constant, where "video" sorts between
     * "unread" and "warning". All the wp_ constants and yield_yellow, from 2131231255 to
     * 2131231641, lie above this value, in keeping with their names sorting after "warning".
     */
    public static final int warning_banner_icon = 2131231253;

    // Private constructor prevents instantiation.
    private R$drawable()
    {
    }
}

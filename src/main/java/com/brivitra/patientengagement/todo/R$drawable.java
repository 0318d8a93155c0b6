/*
 * Declares compile-time int constants that identify drawable resources of this Android package, so
 * code can name a drawable symbolically instead of by file path. Callers pass one of these values
 * to framework methods that take a drawable resource ID, such as ImageView setImageResource or
 * View setBackgroundResource, and the platform resolves it through the app's packaged resource
 * table. The class holds no state and cannot be instantiated. Each field is a static final int
 * with a literal initializer, so the Java compiler copies the value into every class that reads it
 * rather than loading it at run time.
 */
package com.brivitra.patientengagement.todo;

/**
 * The class holds only constants and a private constructor, so it works as a namespace: code reads
 * R$drawable.some_name and never creates an object. Each constant is inlined at compile time, so a
 * class compiled against an older copy keeps the old number until it is recompiled. Regenerate
 * this class and rebuild its users together whenever the set of drawables changes.
 */
public final class R$drawable {
    /**
     * Each value packs three fields into one int, read in hex as 0xPPTTEEEE. Here 2131230731 is
     * 0x7F08000B, which gives package byte 0x7F, type byte 0x08 and entry index 0x000B, that is
     * 11. Every value in this class shares the 0x7F08 prefix, so all of them fall between
     * 2131230720 and 2131296255.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230731;
    public static final int abc_action_bar_item_background_material = 2131230732;
    public static final int abc_btn_borderless_material = 2131230733;
    public static final int abc_btn_check_material = 2131230734;
    public static final int abc_btn_check_material_anim = 2131230735;
    /**
     * Names ending in a number, such as _000 and _015 here, are separate resources with
     * consecutive IDs 2131230736 and 2131230737. The suffix is part of the name and says nothing
     * about the ID, so code that needs a whole set must list each constant rather than step
     * through numbers.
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
     * The suffixes 00001 and 00012 differ by eleven, while the IDs 2131230744 and 2131230745
     * differ by one. Digits inside a name therefore cannot be used to work out an ID.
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
    /**
     * Dark and light variants are distinct entries, 2131230765 and 2131230766 here. Nothing in
     * this class chooses between them, so the choice belongs to the calling layout or code.
     */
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
     * In this class the IDs rise in the same alphabetical order as the names, but they are not
     * contiguous. abc_vector_test is 0x7F080059 (entry 89) and action_x is 0x7F08005C (entry 92),
     * so no code should derive one constant from another by adding an offset.
     */
    public static final int abc_vector_test = 2131230809;
    public static final int action_x = 2131230812;
    /**
     * Each *_task_watermark constant, here and further down, is its own entry with no numeric link
     * to the matching wp_icon_*_task constant. appointment_task_watermark is 2131230819 while
     * wp_icon_appointment_task is 2131231403, so code that maps a task kind to both images must
     * hold both constants explicitly.
     */
    public static final int appointment_task_watermark = 2131230819;
    public static final int arrowrightsmall = 2131230822;
    public static final int avd_hide_password = 2131230823;
    public static final int avd_show_password = 2131230824;
    public static final int bordered_banner = 2131230828;
    public static final int branding_springboard_accountsettings = 2131230835;
    public static final int btn_checkbox_checked_mtrl = 2131230862;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230863;
    public static final int btn_checkbox_unchecked_mtrl = 2131230864;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230865;
    public static final int btn_radio_off_mtrl = 2131230867;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230868;
    public static final int btn_radio_on_mtrl = 2131230869;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230870;
    public static final int chevrondown = 2131230878;
    public static final int common_full_open_on_phone = 2131230884;
    /**
     * The eighteen common_google_signin entries form a run of consecutive IDs from 2131230885
     * through 2131230902. The base names and the _focused, _normal and _normal_background variants
     * each get their own entry, so changing the look of one variant means changing the drawable
     * that its own constant names.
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
    public static final int companion_afternoon_footer = 2131230903;
    public static final int companion_morning_footer = 2131230904;
    public static final int companion_night_footer = 2131230905;
    public static final int covid_quick_access_icon = 2131230910;
    public static final int covid_status_white_circle_background = 2131230912;
    public static final int design_fab_background = 2131230916;
    public static final int design_ic_visibility = 2131230917;
    public static final int design_ic_visibility_off = 2131230918;
    public static final int design_password_eye = 2131230919;
    public static final int design_snackbar_background = 2131230920;
    public static final int education_task_watermark = 2131230921;
    public static final int fingerprint_dialog_error = 2131230938;
    public static final int fingerprint_dialog_fp_icon = 2131230939;
    public static final int flowsheet_task_watermark = 2131230940;
    public static final int future_task_icon = 2131230948;
    public static final int generic_task_watermark = 2131230949;
    public static final int googleg_disabled_color_18 = 2131230950;
    public static final int googleg_standard_color_18 = 2131230951;
    public static final int health_advisory_task_watermark = 2131230954;
    /**
     * Each value must match the packaged resource table entry for entry. Editing a number by hand
     * makes the constant point at a different drawable or at none, and resolving it then fails at
     * run time.
     */
    public static final int ic_arrow_down_24dp = 2131231024;
    public static final int ic_clock_black_24dp = 2131231026;
    public static final int ic_keyboard_black_24dp = 2131231028;
    public static final int ic_mtrl_checked_circle = 2131231031;
    public static final int ic_mtrl_chip_checked_black = 2131231032;
    public static final int ic_mtrl_chip_checked_circle = 2131231033;
    public static final int ic_mtrl_chip_close_circle = 2131231034;
    public static final int info_button = 2131231046;
    public static final int information_circle_with_outline = 2131231047;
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
    public static final int medication_task_watermark = 2131231060;
    public static final int mtrl_dialog_background = 2131231141;
    public static final int mtrl_dropdown_arrow = 2131231142;
    public static final int mtrl_ic_arrow_drop_down = 2131231143;
    public static final int mtrl_ic_arrow_drop_up = 2131231144;
    public static final int mtrl_ic_cancel = 2131231145;
    public static final int mtrl_ic_error = 2131231146;
    public static final int mtrl_navigation_bar_item_background = 2131231147;
    /**
     * mtrl_popupmenu_background_dark at 2131231149 comes directly after the plain
     * mtrl_popupmenu_background at 2131231148, because the longer name sorts after its prefix. The
     * two are separate drawables.
     */
    public static final int mtrl_popupmenu_background = 2131231148;
    public static final int mtrl_popupmenu_background_dark = 2131231149;
    public static final int mtrl_tabs_default_indicator = 2131231150;
    public static final int mychart_epiclogoblack = 2131231151;
    public static final int mychart_epiclogoblack_inline = 2131231152;
    public static final int mychart_epiclogowhite = 2131231153;
    public static final int nav_epiclogoblack = 2131231155;
    public static final int nav_epiclogowhite = 2131231156;
    public static final int navigation_empty_icon = 2131231157;
    /**
     * The notification_* entries, together with notify_panel_notification_icon_bg, run without a
     * gap from 2131231158 to 2131231169, which makes twelve IDs in all.
     */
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
    public static final int overdue_task_icon = 2131231179;
    public static final int preference_list_divider_material = 2131231181;
    public static final int qr_code = 2131231224;
    public static final int questionnaire_task_watermark = 2131231225;
    /**
     * The read_indicator_* set has six entries and the unread_indicator_* set has seven.
     * unread_indicator_dot at 2131231247 has no read_ counterpart, so code that builds the read
     * form of an unread icon's name must handle that one case.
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
    public static final int unread_indicator_dot = 2131231247;
    public static final int unread_indicator_envelope = 2131231248;
    public static final int unread_indicator_medkit = 2131231249;
    public static final int unread_indicator_note = 2131231250;
    public static final int unread_indicator_xray = 2131231251;
    public static final int video_icon = 2131231252;
    public static final int warning_banner_icon = 2131231253;
    /**
     * Names with the wp_ prefix begin here at 2131231254, which is 0x7F080216 or entry 534, and
     * end at wp_tutorial_page_indicator_selected, 2131231626. Only yield_yellow sorts after them.
     */
    public static final int wp_2do_expand_more_white = 2131231254;
    public static final int wp_abnormal = 2131231255;
    public static final int wp_add_icon = 2131231259;
    public static final int wp_allergies_icon = 2131231264;
    public static final int wp_banner_background_default = 2131231278;
    public static final int wp_brokenlink_badge = 2131231280;
    public static final int wp_button_flat_disabled = 2131231283;
    public static final int wp_calendar = 2131231286;
    public static final int wp_checkmark = 2131231305;
    public static final int wp_circle_with_question_mark = 2131231307;
    public static final int wp_clock_lightgray = 2131231308;
    public static final int wp_companion_appointment_background = 2131231310;
    public static final int wp_core_circle_background = 2131231312;
    public static final int wp_data_loading_error = 2131231313;
    /**
     * The empty and full dot indicators are two apart, at 2131231315 and 2131231317. Even paired
     * names need not have neighbouring IDs.
     */
    public static final int wp_dot_indicator_empty = 2131231315;
    public static final int wp_dot_indicator_full = 2131231317;
    public static final int wp_envelope_filled = 2131231325;
    public static final int wp_external_data = 2131231326;
    public static final int wp_external_data_badge = 2131231327;
    public static final int wp_external_data_error = 2131231328;
    public static final int wp_external_h2g_organization = 2131231329;
    public static final int wp_eye_crossed_out = 2131231331;
    public static final int wp_fragment_personalize_item_color_selected = 2131231351;
    public static final int wp_fragment_personalize_item_color_unselected = 2131231352;
    public static final int wp_h2g_error = 2131231373;
    public static final int wp_health_issues_icon = 2131231375;
    public static final int wp_ic_chevron_end = 2131231379;
    public static final int wp_icon_action_save = 2131231396;
    public static final int wp_icon_appointment_task = 2131231403;
    public static final int wp_icon_call = 2131231409;
    public static final int wp_icon_cancel = 2131231411;
    public static final int wp_icon_changes_tab_bar = 2131231414;
    public static final int wp_icon_check_in_online = 2131231415;
    public static final int wp_icon_chevron_end = 2131231416;
    public static final int wp_icon_circle_check = 2131231417;
    public static final int wp_icon_circle_check_outline = 2131231418;
    public static final int wp_icon_clock = 2131231420;
    public static final int wp_icon_completed_task = 2131231421;
    public static final int wp_icon_confirm = 2131231422;
    public static final int wp_icon_doctorwithpencil = 2131231426;
    public static final int wp_icon_double_checkmark = 2131231427;
    public static final int wp_icon_education_task = 2131231429;
    public static final int wp_icon_flowsheet_task = 2131231432;
    public static final int wp_icon_general_task = 2131231433;
    public static final int wp_icon_hm_request_appointment = 2131231439;
    public static final int wp_icon_hm_schedule_appointment = 2131231440;
    public static final int wp_icon_info = 2131231441;
    public static final int wp_icon_med_task = 2131231445;
    public static final int wp_icon_message_sent = 2131231446;
    public static final int wp_icon_more_horizontal = 2131231449;
    public static final int wp_icon_more_info = 2131231450;
    public static final int wp_icon_not_done = 2131231451;
    public static final int wp_icon_notifications_outline = 2131231455;
    public static final int wp_icon_pct = 2131231459;
    public static final int wp_icon_plus = 2131231462;
    public static final int wp_icon_progress_tab_bar = 2131231464;
    public static final int wp_icon_questionnaire = 2131231465;
    public static final int wp_icon_share = 2131231469;
    public static final int wp_icon_starwand = 2131231470;
    public static final int wp_icon_thumb = 2131231472;
    /**
     * Five time icons occupy consecutive IDs from 2131231473 to 2131231477 in alphabetical order,
     * so bedtime comes first and morning last. That order follows the names, not the times of day,
     * and must not be used to sort times.
     */
    public static final int wp_icon_time_bedtime = 2131231473;
    public static final int wp_icon_time_byendofday = 2131231474;
    public static final int wp_icon_time_evening = 2131231475;
    public static final int wp_icon_time_midday = 2131231476;
    public static final int wp_icon_time_morning = 2131231477;
    public static final int wp_icon_todo_healthadvisories = 2131231478;
    public static final int wp_icon_undo = 2131231479;
    public static final int wp_icon_wand = 2131231483;
    public static final int wp_immunizations_icon = 2131231486;
    public static final int wp_information_circle_outline = 2131231491;
    public static final int wp_magnifying_glass = 2131231500;
    public static final int wp_medications_icon = 2131231502;
    public static final int wp_notification_background = 2131231521;
    public static final int wp_onboarding_circle = 2131231566;
    public static final int wp_pct_delete = 2131231570;
    public static final int wp_pct_edit = 2131231571;
    public static final int wp_pdf_page_number_background = 2131231574;
    public static final int wp_progress_bar = 2131231580;
    /**
     * A search for the prefix wp_pulsing_heart matches only the _bg entry at 2131231584. The
     * foreground constant at 2131231583 is spelled wp_pulsing_heard_fg and must be referenced by
     * that exact name.
     */
    public static final int wp_pulsing_heard_fg = 2131231583;
    public static final int wp_pulsing_heart_bg = 2131231584;
    public static final int wp_refresh_icon = 2131231587;
    /**
     * The left, mid and right segment drawables have consecutive IDs 2131231591, 2131231592 and
     * 2131231593. Each is still a separate constant that callers must pick by position themselves.
     */
    public static final int wp_segmented_control_left_segment = 2131231591;
    public static final int wp_segmented_control_mid_segment = 2131231592;
    public static final int wp_segmented_control_right_segment = 2131231593;
    public static final int wp_shape_circle = 2131231596;
    public static final int wp_share_everywhere_logo = 2131231600;
    public static final int wp_todo_checkmark_circle = 2131231619;
    public static final int wp_todo_layout_rounded_corners = 2131231620;
    public static final int wp_tutorial_back = 2131231622;
    public static final int wp_tutorial_forward = 2131231623;
    /**
     * The base page indicator and its _default and _selected variants take IDs 2131231624 to
     * 2131231626. Swapping between the default and selected look means passing a different
     * constant, not adjusting a number.
     */
    public static final int wp_tutorial_page_indicator = 2131231624;
    public static final int wp_tutorial_page_indicator_default = 2131231625;
    public static final int wp_tutorial_page_indicator_selected = 2131231626;
    /**
     * The last and largest ID, 2131231641, is 0x7F080399, entry 921. It is well under
     * Integer.MAX_VALUE, 2147483647, so every value here is a positive int, and none equals 0,
     * which Android treats as no resource.
     */
    public static final int yield_yellow = 2131231641;

    /**
     * This empty private constructor is the only constructor, so no code outside the class can
     * create an instance. The class is used only through its static fields.
     */
    private R$drawable() {
    }
}

/*
 * Gives each drawable resource a named int id, so code can ask Android for a drawable through a
 * checked Java name instead of a bare number. Every value has the high half 0x7f08, which in the
 * Android resource id layout is package byte 0x7f and type byte 0x08, and differs only in its low
 * 16-bit entry index. Fields appear in name order and their values rise strictly with that order,
 * so no two names share an id. The class holds no state and offers no methods; callers only read
 * the constants.
 */
package com.brivitra.patientengagement.happeningsoon;

/**
 * Each field is a static final int set from a literal, which makes it a compile-time constant:
 * Java copies the number into every class that reads it, so a changed value here reaches such a
 * class only after that class is rebuilt, and the names are legal as switch case labels. Because
 * the top byte 0x7f is below 0x80, every value is a positive int, and none is 0, so 0 can stand
 * for no drawable beside these ids.
 */
public final class R$drawable {

    /**
     * Worked split of the first id: 0x7f08000b is package 0x7f, type 0x08 and entry index 0x000b,
     * that is 11. In decimal it is 2130706432 + 524288 + 11 = 2131230731, the form an int takes
     * when printed to a log; subtracting 2131230720 from a logged id of this type gives back the
     * entry index to look up in this list.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08000b;
    public static final int abc_action_bar_item_background_material = 0x7f08000c;
    public static final int abc_btn_borderless_material = 0x7f08000d;
    public static final int abc_btn_check_material = 0x7f08000e;
    public static final int abc_btn_check_material_anim = 0x7f08000f;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080010;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080011;
    public static final int abc_btn_colored_material = 0x7f080012;
    public static final int abc_btn_default_mtrl_shape = 0x7f080013;
    public static final int abc_btn_radio_material = 0x7f080014;
    public static final int abc_btn_radio_material_anim = 0x7f080015;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080016;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080017;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080018;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080019;
    public static final int abc_cab_background_internal_bg = 0x7f08001a;
    public static final int abc_cab_background_top_material = 0x7f08001b;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f08001c;
    public static final int abc_control_background_material = 0x7f08001d;
    public static final int abc_dialog_material_background = 0x7f08001e;
    public static final int abc_edit_text_material = 0x7f08001f;
    public static final int abc_ic_ab_back_material = 0x7f080020;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080021;
    public static final int abc_ic_clear_material = 0x7f080022;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080023;
    public static final int abc_ic_go_search_api_material = 0x7f080024;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080025;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080026;
    public static final int abc_ic_menu_overflow_material = 0x7f080027;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080028;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080029;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08002a;
    public static final int abc_ic_search_api_material = 0x7f08002b;
    public static final int abc_ic_voice_search_api_material = 0x7f08002c;
    public static final int abc_item_background_holo_dark = 0x7f08002d;
    public static final int abc_item_background_holo_light = 0x7f08002e;
    public static final int abc_list_divider_material = 0x7f08002f;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080030;
    public static final int abc_list_focused_holo = 0x7f080031;
    public static final int abc_list_longpressed_holo = 0x7f080032;
    /**
     * Each _dark name sorts directly before its _light partner, so the pair takes adjacent
     * indexes, 0x33 and 0x34 here, and the selector pairs just below follow the same pattern.
     */
    public static final int abc_list_pressed_holo_dark = 0x7f080033;
    public static final int abc_list_pressed_holo_light = 0x7f080034;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080035;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080036;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080037;
    public static final int abc_list_selector_disabled_holo_light = 0x7f080038;
    public static final int abc_list_selector_holo_dark = 0x7f080039;
    public static final int abc_list_selector_holo_light = 0x7f08003a;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003b;
    public static final int abc_popup_background_mtrl_mult = 0x7f08003c;
    public static final int abc_ratingbar_indicator_material = 0x7f08003d;
    public static final int abc_ratingbar_material = 0x7f08003e;
    public static final int abc_ratingbar_small_material = 0x7f08003f;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080040;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080041;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080042;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080043;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080044;
    public static final int abc_seekbar_thumb_material = 0x7f080045;
    public static final int abc_seekbar_tick_mark_material = 0x7f080046;
    public static final int abc_seekbar_track_material = 0x7f080047;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f080048;
    public static final int abc_spinner_textfield_background_material = 0x7f080049;
    public static final int abc_star_black_48dp = 0x7f08004a;
    public static final int abc_star_half_black_48dp = 0x7f08004b;
    public static final int abc_switch_thumb_material = 0x7f08004c;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08004d;
    public static final int abc_tab_indicator_material = 0x7f08004e;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004f;
    public static final int abc_text_cursor_material = 0x7f080050;
    public static final int abc_text_select_handle_left_mtrl = 0x7f080051;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f080052;
    public static final int abc_text_select_handle_right_mtrl = 0x7f080053;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080054;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080055;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080056;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080057;
    public static final int abc_textfield_search_material = 0x7f080058;
    /**
     * This ends an unbroken run that began at the first field: it sits 78 fields later and its
     * index is 0x0b + 78 = 0x59, so along that run a field's position and its index move in step.
     */
    public static final int abc_vector_test = 0x7f080059;
    /**
     * The index jumps from 0x59 to 0x5c here and skips again many times below, so ids are strictly
     * increasing but not dense; one id must never be derived from another by adding an offset, and
     * each name's own constant has to be used.
     */
    public static final int action_x = 0x7f08005c;
    public static final int arrowrightsmall = 0x7f080066;
    public static final int avd_hide_password = 0x7f080067;
    public static final int avd_show_password = 0x7f080068;
    public static final int bordered_banner = 0x7f08006c;
    /**
     * The two checkbox states and the two transitions between them take the four indexes 0x8e to
     * 0x91, and the radio set below repeats that shape at 0x93 to 0x96, with 0x92 between them
     * carrying no field in this class.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f08008e;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08008f;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f080090;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080091;
    public static final int btn_radio_off_mtrl = 0x7f080093;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080094;
    public static final int btn_radio_on_mtrl = 0x7f080095;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080096;
    public static final int chevron_auto_mirrored = 0x7f08009d;
    public static final int chevrondown = 0x7f08009e;
    /**
     * After chevrondown at 0x9e the index skips to 0xa4, leaving the five values 0x9f to 0xa3
     * without a field here.
     */
    public static final int common_full_open_on_phone = 0x7f0800a4;
    /**
     * The eighteen fields from here down to the light normal text background run without a break
     * from 0xa5 to 0xb6: the difference 0xb6 - 0xa5 is 17, one step for each of the 17 fields
     * after this one.
     */
    public static final int common_google_signin_btn_icon_dark = 0x7f0800a5;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800a6;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800a7;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0800a8;
    public static final int common_google_signin_btn_icon_disabled = 0x7f0800a9;
    public static final int common_google_signin_btn_icon_light = 0x7f0800aa;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f0800ab;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f0800ac;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0800ad;
    public static final int common_google_signin_btn_text_dark = 0x7f0800ae;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f0800af;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f0800b0;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0800b1;
    public static final int common_google_signin_btn_text_disabled = 0x7f0800b2;
    public static final int common_google_signin_btn_text_light = 0x7f0800b3;
    public static final int common_google_signin_btn_text_light_focused = 0x7f0800b4;
    public static final int common_google_signin_btn_text_light_normal = 0x7f0800b5;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f0800b6;
    /**
     * Its counterpart incomplete_task_or_med sits far below at 0x145, because placement follows
     * spelling rather than meaning; ids for related drawables need not be close, and code should
     * not rely on their nearness.
     */
    public static final int complete_task_or_med = 0x7f0800ba;
    public static final int covid_quick_access_icon = 0x7f0800be;
    public static final int covid_status_white_circle_background = 0x7f0800c0;
    public static final int dashed_line = 0x7f0800c2;
    public static final int design_fab_background = 0x7f0800c4;
    public static final int design_ic_visibility = 0x7f0800c5;
    public static final int design_ic_visibility_off = 0x7f0800c6;
    public static final int design_password_eye = 0x7f0800c7;
    public static final int design_snackbar_background = 0x7f0800c8;
    /**
     * The five event_ fields fill 0xca to 0xce without a gap, so within this small group the index
     * order matches the alphabetical order of the suffixes medication, nursing, schedule, surgery,
     * user.
     */
    public static final int event_medication = 0x7f0800ca;
    public static final int event_nursing = 0x7f0800cb;
    public static final int event_schedule = 0x7f0800cc;
    public static final int event_surgery = 0x7f0800cd;
    public static final int event_user = 0x7f0800ce;
    public static final int fingerprint_dialog_error = 0x7f0800da;
    public static final int fingerprint_dialog_fp_icon = 0x7f0800db;
    public static final int googleg_disabled_color_18 = 0x7f0800e6;
    public static final int googleg_standard_color_18 = 0x7f0800e7;
    public static final int ic_arrow_down_24dp = 0x7f080130;
    public static final int ic_clock_black_24dp = 0x7f080132;
    public static final int ic_keyboard_black_24dp = 0x7f080134;
    public static final int ic_mtrl_checked_circle = 0x7f080137;
    public static final int ic_mtrl_chip_checked_black = 0x7f080138;
    public static final int ic_mtrl_chip_checked_circle = 0x7f080139;
    public static final int ic_mtrl_chip_close_circle = 0x7f08013a;
    public static final int incomplete_task_or_med = 0x7f080145;
    public static final int info_button = 0x7f080146;
    public static final int information_circle_with_outline = 0x7f080147;
    public static final int material_cursor_drawable = 0x7f08014a;
    public static final int material_ic_calendar_black_24dp = 0x7f08014b;
    public static final int material_ic_clear_black_24dp = 0x7f08014c;
    public static final int material_ic_edit_black_24dp = 0x7f08014d;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f08014e;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f08014f;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080150;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080151;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080152;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080153;
    /**
     * From 0x153 to 0x1a5 the index skips 82 values, the widest gap between neighbouring fields in
     * this class, yet mtrl_ still sorts directly after material_ because 'a' precedes 't' in the
     * second letter.
     */
    public static final int mtrl_dialog_background = 0x7f0801a5;
    public static final int mtrl_dropdown_arrow = 0x7f0801a6;
    public static final int mtrl_ic_arrow_drop_down = 0x7f0801a7;
    public static final int mtrl_ic_arrow_drop_up = 0x7f0801a8;
    public static final int mtrl_ic_cancel = 0x7f0801a9;
    public static final int mtrl_ic_error = 0x7f0801aa;
    public static final int mtrl_navigation_bar_item_background = 0x7f0801ab;
    public static final int mtrl_popupmenu_background = 0x7f0801ac;
    public static final int mtrl_popupmenu_background_dark = 0x7f0801ad;
    public static final int mtrl_tabs_default_indicator = 0x7f0801ae;
    public static final int mychart_epiclogoblack = 0x7f0801af;
    public static final int mychart_epiclogoblack_inline = 0x7f0801b0;
    public static final int mychart_epiclogowhite = 0x7f0801b1;
    /**
     * The nav_ fields sort ahead of navigation_empty_icon because '_' has a lower character code
     * than 'i', so the comparison is by character code rather than by word.
     */
    public static final int nav_epiclogoblack = 0x7f0801b3;
    public static final int nav_epiclogowhite = 0x7f0801b4;
    public static final int navigation_empty_icon = 0x7f0801b5;
    /**
     * The notification_ fields take eleven consecutive indexes, 0x1b6 to 0x1c0, and
     * notify_panel_notification_icon_bg follows at 0x1c1 since the 'i' in notification sorts
     * before the 'y' in notify.
     */
    public static final int notification_action_background = 0x7f0801b6;
    public static final int notification_bg = 0x7f0801b7;
    public static final int notification_bg_low = 0x7f0801b8;
    public static final int notification_bg_low_normal = 0x7f0801b9;
    public static final int notification_bg_low_pressed = 0x7f0801ba;
    public static final int notification_bg_normal = 0x7f0801bb;
    public static final int notification_bg_normal_pressed = 0x7f0801bc;
    public static final int notification_icon_background = 0x7f0801bd;
    public static final int notification_template_icon_bg = 0x7f0801be;
    public static final int notification_template_icon_low_bg = 0x7f0801bf;
    public static final int notification_tile_bg = 0x7f0801c0;
    public static final int notify_panel_notification_icon_bg = 0x7f0801c1;
    public static final int preference_list_divider_material = 0x7f0801cd;
    /**
     * Before qr_code the index skips 43 values, from 0x1cd to 0x1f8, and then one more to
     * read_indicator_beaker at 0x1fa.
     */
    public static final int qr_code = 0x7f0801f8;
    public static final int read_indicator_beaker = 0x7f0801fa;
    public static final int read_indicator_document = 0x7f0801fb;
    public static final int read_indicator_envelope = 0x7f0801fc;
    public static final int read_indicator_medkit = 0x7f0801fd;
    public static final int read_indicator_note = 0x7f0801fe;
    public static final int read_indicator_xray = 0x7f0801ff;
    public static final int right_chevron = 0x7f080200;
    public static final int test_custom_background = 0x7f080207;
    public static final int thumbnail_covidcredentials = 0x7f080208;
    public static final int thumbnail_shareeverywhere = 0x7f080209;
    public static final int thumbnail_videovisit = 0x7f08020a;
    public static final int tooltip_frame_dark = 0x7f08020b;
    public static final int tooltip_frame_light = 0x7f08020c;
    /**
     * The unread forms are not a fixed distance from their read forms: beaker and document sit 19
     * above read_indicator_beaker and read_indicator_document, but envelope, medkit, note and xray
     * sit 20 above theirs, because unread_indicator_dot, which has no read form, takes 0x20f
     * between them.
     */
    public static final int unread_indicator_beaker = 0x7f08020d;
    public static final int unread_indicator_document = 0x7f08020e;
    public static final int unread_indicator_dot = 0x7f08020f;
    public static final int unread_indicator_envelope = 0x7f080210;
    public static final int unread_indicator_medkit = 0x7f080211;
    public static final int unread_indicator_note = 0x7f080212;
    public static final int unread_indicator_xray = 0x7f080213;
    public static final int video_icon = 0x7f080214;
    public static final int warning_banner_icon = 0x7f080215;
    /**
     * The index moves from 0x215 to 0x217 here and then to 0x220 at the next field, so even inside
     * one prefix the ids are scattered and only the constants themselves can be relied on.
     */
    public static final int wp_abnormal = 0x7f080217;
    public static final int wp_allergies_icon = 0x7f080220;
    public static final int wp_banner_background_default = 0x7f08022e;
    public static final int wp_brokenlink_badge = 0x7f080230;
    public static final int wp_button_flat_disabled = 0x7f080233;
    public static final int wp_calendar = 0x7f080236;
    public static final int wp_checkmark = 0x7f080249;
    public static final int wp_circle_with_question_mark = 0x7f08024b;
    public static final int wp_core_circle_background = 0x7f080250;
    public static final int wp_data_loading_error = 0x7f080251;
    public static final int wp_dot_indicator_empty = 0x7f080253;
    public static final int wp_dot_indicator_full = 0x7f080255;
    public static final int wp_envelope_filled = 0x7f08025d;
    public static final int wp_external_data = 0x7f08025e;
    public static final int wp_external_data_badge = 0x7f08025f;
    public static final int wp_external_data_error = 0x7f080260;
    public static final int wp_external_h2g_organization = 0x7f080261;
    public static final int wp_eye_crossed_out = 0x7f080263;
    public static final int wp_h2g_error = 0x7f08028d;
    public static final int wp_health_issues_icon = 0x7f08028f;
    public static final int wp_ic_chevron_end = 0x7f080293;
    /**
     * The wp_icon_ fields are spread from 0x2a4 to 0x2ed with wide steps, such as 19 values
     * between confirm at 0x2be and info at 0x2d1, so an index inside that range is not necessarily
     * one of these names.
     */
    public static final int wp_icon_action_save = 0x7f0802a4;
    public static final int wp_icon_call = 0x7f0802b1;
    public static final int wp_icon_cancel = 0x7f0802b3;
    public static final int wp_icon_check_in_online = 0x7f0802b7;
    public static final int wp_icon_circle_check = 0x7f0802b9;
    public static final int wp_icon_circle_check_outline = 0x7f0802ba;
    public static final int wp_icon_confirm = 0x7f0802be;
    public static final int wp_icon_info = 0x7f0802d1;
    public static final int wp_icon_more_info = 0x7f0802da;
    public static final int wp_icon_questionnaire = 0x7f0802e9;
    public static final int wp_icon_share = 0x7f0802ed;
    public static final int wp_immunizations_icon = 0x7f0802fe;
    public static final int wp_information_circle_outline = 0x7f080303;
    public static final int wp_magnifying_glass = 0x7f08030c;
    public static final int wp_medications_icon = 0x7f08030e;
    /**
     * From here to wp_onboarding_circle the 46 fields fill 0x321 to 0x34e with no gap, since 0x34e
     * - 0x321 is 45.
     */
    public static final int wp_notification_background = 0x7f080321;
    public static final int wp_now_activity_chevron_right = 0x7f080322;
    public static final int wp_now_activity_unread_badge = 0x7f080323;
    public static final int wp_now_close_menu_item_background = 0x7f080324;
    public static final int wp_now_context_inpatient = 0x7f080325;
    public static final int wp_now_context_inpatient_footer_left = 0x7f080326;
    public static final int wp_now_context_inpatient_footer_right = 0x7f080327;
    /**
     * Name order places every end_ variant before every start_ variant, so a time-of-day pair is
     * split apart, for example end_morning at 0x32b and start_morning at 0x32e.
     */
    public static final int wp_now_context_inpatient_item_feed_header_background = 0x7f080328;
    public static final int wp_now_context_inpatient_item_feed_header_background_end_afternoon = 0x7f080329;
    public static final int wp_now_context_inpatient_item_feed_header_background_end_evening = 0x7f08032a;
    public static final int wp_now_context_inpatient_item_feed_header_background_end_morning = 0x7f08032b;
    public static final int wp_now_context_inpatient_item_feed_header_background_start_afternoon = 0x7f08032c;
    public static final int wp_now_context_inpatient_item_feed_header_background_start_evening = 0x7f08032d;
    public static final int wp_now_context_inpatient_item_feed_header_background_start_morning = 0x7f08032e;
    public static final int wp_now_icon = 0x7f08032f;
    /**
     * Inside this run each _classic field sits one above its plain name, 0x330 and 0x331 here, but
     * only because no other name sorts between them; wp_now_icon_missing, wp_now_icon_moviecamera
     * and the inpatient icons have no _classic form, so the step of one is not a rule to compute
     * with.
     */
    public static final int wp_now_icon_continuingcare = 0x7f080330;
    public static final int wp_now_icon_continuingcare_classic = 0x7f080331;
    public static final int wp_now_icon_custom_fdi = 0x7f080332;
    public static final int wp_now_icon_custom_fdi_classic = 0x7f080333;
    public static final int wp_now_icon_education = 0x7f080334;
    public static final int wp_now_icon_education_classic = 0x7f080335;
    public static final int wp_now_icon_inpatient_end = 0x7f080336;
    public static final int wp_now_icon_inpatient_location = 0x7f080337;
    public static final int wp_now_icon_inpatient_start = 0x7f080338;
    public static final int wp_now_icon_medications = 0x7f080339;
    public static final int wp_now_icon_medications_classic = 0x7f08033a;
    public static final int wp_now_icon_messages = 0x7f08033b;
    public static final int wp_now_icon_messages_classic = 0x7f08033c;
    public static final int wp_now_icon_missing = 0x7f08033d;
    public static final int wp_now_icon_moviecamera = 0x7f08033e;
    public static final int wp_now_icon_mydocuments = 0x7f08033f;
    public static final int wp_now_icon_mydocuments_classic = 0x7f080340;
    public static final int wp_now_icon_questionnaires = 0x7f080341;
    public static final int wp_now_icon_questionnaires_classic = 0x7f080342;
    public static final int wp_now_icon_requests = 0x7f080343;
    public static final int wp_now_icon_requests_classic = 0x7f080344;
    public static final int wp_now_icon_testresults = 0x7f080345;
    public static final int wp_now_icon_testresults_classic = 0x7f080346;
    public static final int wp_now_notification_background = 0x7f080347;
    public static final int wp_now_notification_background_switcher = 0x7f080348;
    public static final int wp_now_tab_icon_careteam = 0x7f080349;
    public static final int wp_now_tab_icon_education = 0x7f08034a;
    public static final int wp_now_tab_icon_medications = 0x7f08034b;
    public static final int wp_now_tab_icon_problems = 0x7f08034c;
    public static final int wp_now_tab_icon_testresults = 0x7f08034d;
    public static final int wp_onboarding_circle = 0x7f08034e;
    public static final int wp_pdf_page_number_background = 0x7f080356;
    public static final int wp_progress_bar = 0x7f08035c;
    public static final int wp_pulsing_heard_fg = 0x7f08035f;
    public static final int wp_pulsing_heart_bg = 0x7f080360;
    public static final int wp_refresh_icon = 0x7f080363;
    public static final int wp_schedule_hide_medications_icon = 0x7f080364;
    public static final int wp_share_everywhere_logo = 0x7f080370;
    public static final int wp_tutorial_back = 0x7f080386;
    public static final int wp_tutorial_forward = 0x7f080387;
    /**
     * The page indicator, its default and its selected variant hold 0x388 to 0x38a; the plain name
     * sorts first because a shorter name precedes any longer name that begins with it.
     */
    public static final int wp_tutorial_page_indicator = 0x7f080388;
    public static final int wp_tutorial_page_indicator_default = 0x7f080389;
    public static final int wp_tutorial_page_indicator_selected = 0x7f08038a;
    /**
     * The highest index in the class, 0x399 or 921; the 298 fields spread over indexes 11 to 921,
     * so the number of fields says nothing about the range of values.
     */
    public static final int yield_yellow = 0x7f080399;

    /**
     * Empty private constructor: the class declares no other constructor, so no code outside it
     * can create an instance, and being final it cannot be subclassed either; since every member
     * is static, an instance would hold nothing anyway.
     */
    private R$drawable() {
    }

}

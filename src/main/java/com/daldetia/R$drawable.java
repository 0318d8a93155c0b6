/*
 * Holds the app's drawable resource IDs as int constants, one public static final field per
 * drawable name, in a final class whose only constructor is private. Nothing here runs: the class
 * has no methods and no state that changes, so there is no call order to keep, and every value is
 * fixed when the source is compiled. Fields are sorted by name and their values rise by one per
 * field, from 0x7f08000a to 0x7f080399, 912 IDs in all. Every value has 0x7f as its top byte and
 * 0x08 as its next byte, following the Android packed resource ID layout.
 */
package com.daldetia;

/**
 * Being final with a private constructor, the class is only a namespace for constants. Each field
 * is a compile-time constant, so javac copies its value into any class that reads it rather than
 * looking it up at run time. Changing a value here without recompiling those readers leaves them
 * holding the old number. Because the values are constant expressions, they can also be used as
 * switch case labels.
 */
public final class R$drawable {
    /**
     * Starts the table because '_' (0x5F) sorts before every lowercase letter (0x61 and up) in
     * ASCII. Its value splits as package byte 0x7f, type byte 0x08 and entry 0x000a (10). For any
     * field here, (id >>> 24) gives 0x7f, ((id >>> 16) & 0xff) gives 0x08, and (id & 0xffff) gives
     * the entry; for example, 0x7f08000a & 0xffff = 10. A similarly named yield_yellow ends the
     * table at entry 0x399, so the two are distinct IDs.
     */
    public static final int _emblem_yieldyellow = 0x7f08000a;
    /**
     * The abc_ names fill 79 consecutive IDs, from 0x7f08000b to 0x7f080059, because 0x59 − 0x0b +
     * 1 = 79. The values are dense, so no free number sits between two neighbours. Placing a new
     * name in sorted order would require renumbering every field after it, and any compiled reader
     * that inlined an old value would then point at a different drawable.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08000b;
    public static final int abc_action_bar_item_background_material = 0x7f08000c;
    public static final int abc_btn_borderless_material = 0x7f08000d;
    public static final int abc_btn_check_material = 0x7f08000e;
    public static final int abc_btn_check_material_anim = 0x7f08000f;
    /**
     * The numeric suffixes in this pair (000, 015) are zero-padded to the same width, so sorting
     * by text also sorts by number. This gives 000 the lower ID, 0x7f080010, and 015 the higher,
     * 0x7f080011. The pregnancyhub_ entries further down show what happens when the widths differ.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080010;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080011;
    public static final int abc_btn_colored_material = 0x7f080012;
    public static final int abc_btn_default_mtrl_shape = 0x7f080013;
    public static final int abc_btn_radio_material = 0x7f080014;
    public static final int abc_btn_radio_material_anim = 0x7f080015;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080016;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080017;
    /**
     * The five-digit suffixes 00001 and 00012 have the same width, so 00001 gets 0x7f080018 and
     * 00012 gets 0x7f080019. Character order and numeric order agree here.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080018;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080019;
    public static final int abc_cab_background_internal_bg = 0x7f08001a;
    public static final int abc_cab_background_top_material = 0x7f08001b;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f08001c;
    public static final int abc_control_background_material = 0x7f08001d;
    public static final int abc_dialog_material_background = 0x7f08001e;
    public static final int abc_edit_text_material = 0x7f08001f;
    /**
     * Names that share a prefix but then differ in one word are placed by the first differing
     * character. Within abc_ic_, for example, "ab" sorts before "arrow", which sorts before
     * "clear". Order comes only from these characters, not from what the drawables show or how
     * they relate.
     */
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
    /**
     * This pair follows the same zero-padded rule: 000 maps to 0x7f080041 and 005 maps to
     * 0x7f080042. The off and primary variants around them are placed purely by their next letter.
     */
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
    public static final int abc_vector_test = 0x7f080059;
    /**
     * The three action_ names take 0x7f08005a to 0x7f08005c. Sorted, "menu" comes before
     * "signout", which comes before "x".
     */
    public static final int action_menu = 0x7f08005a;
    public static final int action_signout = 0x7f08005b;
    public static final int action_x = 0x7f08005c;
    public static final int activity_exploremore = 0x7f08005d;
    /**
     * The five announcements_ names take 0x7f08005e to 0x7f080062. Their letters order them alert,
     * information, traffic, warning, weather; this ranks nothing by severity.
     */
    public static final int announcements_alert = 0x7f08005e;
    public static final int announcements_information = 0x7f08005f;
    public static final int announcements_traffic = 0x7f080060;
    public static final int announcements_warning = 0x7f080061;
    public static final int announcements_weather = 0x7f080062;
    /**
     * The *_task_watermark names do not sit together: appointment_ is here, and education_,
     * flowsheet_, generic_, health_advisory_, medication_ and questionnaire_ appear far below.
     * Only the leading word decides where each lands, so related drawables can be hundreds of IDs
     * apart. For example, this one is 0x7f080063 and questionnaire_task_watermark is 0x7f0801f9.
     */
    public static final int appointment_task_watermark = 0x7f080063;
    public static final int appointmentarrival_onboardingimage = 0x7f080064;
    public static final int arrow_with_clock = 0x7f080065;
    public static final int arrowrightsmall = 0x7f080066;
    /**
     * In this hide and show pair, "h" sorts before "s", so hide gets 0x7f080067 and show gets
     * 0x7f080068. The order says nothing about which state comes first on screen.
     */
    public static final int avd_hide_password = 0x7f080067;
    public static final int avd_show_password = 0x7f080068;
    public static final int beaker_emblem = 0x7f080069;
    public static final int beakerwithcritical_emblem = 0x7f08006a;
    public static final int bluearrow_with_shadow = 0x7f08006b;
    public static final int bordered_banner = 0x7f08006c;
    /**
     * The branding_ names fill 33 IDs, 0x7f08006d to 0x7f08008d (0x8d − 0x6d + 1 = 33). The
     * actionbar, header, login, notification and splash names come first, then 27 springboard_
     * names from 0x7f080073 to 0x7f08008d.
     */
    public static final int branding_actionbar_logo = 0x7f08006d;
    public static final int branding_header_background = 0x7f08006e;
    public static final int branding_login_background = 0x7f08006f;
    public static final int branding_login_banner = 0x7f080070;
    public static final int branding_notification_icon = 0x7f080071;
    public static final int branding_splash_image = 0x7f080072;
    public static final int branding_springboard_accountsettings = 0x7f080073;
    public static final int branding_springboard_appointments = 0x7f080074;
    public static final int branding_springboard_billing = 0x7f080075;
    public static final int branding_springboard_covidstatus = 0x7f080076;
    public static final int branding_springboard_customapp = 0x7f080077;
    public static final int branding_springboard_customweb = 0x7f080078;
    public static final int branding_springboard_document_center = 0x7f080079;
    public static final int branding_springboard_education = 0x7f08007a;
    public static final int branding_springboard_estimates = 0x7f08007b;
    public static final int branding_springboard_evisits = 0x7f08007c;
    public static final int branding_springboard_healthadvisories = 0x7f08007d;
    public static final int branding_springboard_healthsummary = 0x7f08007e;
    public static final int branding_springboard_insurance = 0x7f08007f;
    public static final int branding_springboard_letters = 0x7f080080;
    public static final int branding_springboard_medications = 0x7f080081;
    public static final int branding_springboard_messages = 0x7f080082;
    public static final int branding_springboard_onmyway = 0x7f080083;
    public static final int branding_springboard_premium_billing = 0x7f080084;
    public static final int branding_springboard_questionnaires = 0x7f080085;
    public static final int branding_springboard_quickschedule = 0x7f080086;
    public static final int branding_springboard_shareeverywhere = 0x7f080087;
    /**
     * Both symptom_checker and symptomchecker exist as separate fields with separate IDs. The '_'
     * (95) sorts before 'c' (99), so the underscored name takes 0x7f080088 and the joined one
     * takes 0x7f080089. A caller that switches between the two spellings gets a different ID.
     */
    public static final int branding_springboard_symptom_checker = 0x7f080088;
    public static final int branding_springboard_symptomchecker = 0x7f080089;
    public static final int branding_springboard_testresults = 0x7f08008a;
    public static final int branding_springboard_todo = 0x7f08008b;
    public static final int branding_springboard_todo_changes = 0x7f08008c;
    public static final int branding_springboard_trackmyhealth = 0x7f08008d;
    /**
     * The btn_ names take 0x7f08008e to 0x7f080096. The checkbox checked and unchecked shapes are
     * interleaved with their transition animations because "checked_to" and "unchecked_to" sort
     * right after their own base names.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f08008e;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08008f;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f080090;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080091;
    public static final int btn_google_light_normal = 0x7f080092;
    public static final int btn_radio_off_mtrl = 0x7f080093;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080094;
    public static final int btn_radio_on_mtrl = 0x7f080095;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080096;
    public static final int calendar_with_shadow = 0x7f080097;
    public static final int calendarwithcheckmark = 0x7f080098;
    public static final int cardcontent_building = 0x7f080099;
    public static final int cardcontent_clock = 0x7f08009a;
    public static final int cardcontent_provider = 0x7f08009b;
    public static final int care_everywhere_gray = 0x7f08009c;
    public static final int chevron_auto_mirrored = 0x7f08009d;
    public static final int chevrondown = 0x7f08009e;
    public static final int circle_background = 0x7f08009f;
    public static final int circle_check_icon = 0x7f0800a0;
    public static final int clipboard = 0x7f0800a1;
    public static final int clipboard_with_check = 0x7f0800a2;
    public static final int clipboard_with_pencil = 0x7f0800a3;
    /**
     * The common_ names fill 19 IDs, 0x7f0800a4 to 0x7f0800b6. After the first, 18 names form the
     * sign-in button set: icon and text variants, each with dark and light forms. Each form has
     * focused, normal and normal_background names, and each of icon and text has one disabled
     * name, giving 2 × (2 × 4 + 1) = 18.
     */
    public static final int common_full_open_on_phone = 0x7f0800a4;
    public static final int common_google_signin_btn_icon_dark = 0x7f0800a5;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800a6;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800a7;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0800a8;
    /**
     * The disabled name sits between dark and light because "di" sorts after "da" but before "li".
     * So the icon set runs dark at 0x7f0800a5 to 0x7f0800a8, disabled at 0x7f0800a9, and light at
     * 0x7f0800aa to 0x7f0800ad.
     */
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
     * The three companion_ footers are ordered afternoon, morning, night by their letters, at
     * 0x7f0800b7, 0x7f0800b8 and 0x7f0800b9. This is not time-of-day order, so the next ID is not
     * always the next part of the day.
     */
    public static final int companion_afternoon_footer = 0x7f0800b7;
    public static final int companion_morning_footer = 0x7f0800b8;
    public static final int companion_night_footer = 0x7f0800b9;
    public static final int complete_task_or_med = 0x7f0800ba;
    /**
     * The six covid_ names take 0x7f0800bb to 0x7f0800c0. In prelogin_new_login before
     * prelogin_old_login, the order comes only from "n" before "o".
     */
    public static final int covid_barcode_border = 0x7f0800bb;
    public static final int covid_prelogin_new_login = 0x7f0800bc;
    public static final int covid_prelogin_old_login = 0x7f0800bd;
    public static final int covid_quick_access_icon = 0x7f0800be;
    public static final int covid_selectable_card_border = 0x7f0800bf;
    public static final int covid_status_white_circle_background = 0x7f0800c0;
    public static final int curved_arrow = 0x7f0800c1;
    public static final int dashed_line = 0x7f0800c2;
    /**
     * This name has its own ID, 0x7f0800c3, separate from qr_code at 0x7f0801f8. The two are
     * separate fields and cannot be swapped for each other.
     */
    public static final int demo_qr_code = 0x7f0800c3;
    public static final int design_fab_background = 0x7f0800c4;
    public static final int design_ic_visibility = 0x7f0800c5;
    public static final int design_ic_visibility_off = 0x7f0800c6;
    public static final int design_password_eye = 0x7f0800c7;
    public static final int design_snackbar_background = 0x7f0800c8;
    public static final int education_task_watermark = 0x7f0800c9;
    /**
     * The five event_ names take 0x7f0800ca to 0x7f0800ce in letter order: medication, nursing,
     * schedule, surgery, user.
     */
    public static final int event_medication = 0x7f0800ca;
    public static final int event_nursing = 0x7f0800cb;
    public static final int event_schedule = 0x7f0800cc;
    public static final int event_surgery = 0x7f0800cd;
    public static final int event_user = 0x7f0800ce;
    public static final int evisit_icon = 0x7f0800cf;
    public static final int exclamationcircle = 0x7f0800d0;
    /**
     * The exploremore_ names fill eight IDs, 0x7f0800d1 to 0x7f0800d8. Here video sorts before
     * videovisits because it is a prefix of it, taking 0x7f0800d7 and 0x7f0800d8.
     */
    public static final int exploremore_covidstatus = 0x7f0800d1;
    public static final int exploremore_endoflifeplanning = 0x7f0800d2;
    public static final int exploremore_estimates = 0x7f0800d3;
    public static final int exploremore_proxyinvites = 0x7f0800d4;
    public static final int exploremore_research = 0x7f0800d5;
    public static final int exploremore_shareeverywhere = 0x7f0800d6;
    public static final int exploremore_video = 0x7f0800d7;
    public static final int exploremore_videovisits = 0x7f0800d8;
    public static final int export = 0x7f0800d9;
    public static final int fingerprint_dialog_error = 0x7f0800da;
    public static final int fingerprint_dialog_fp_icon = 0x7f0800db;
    public static final int flowsheet_task_watermark = 0x7f0800dc;
    public static final int folder_heart_arrow = 0x7f0800dd;
    public static final int folder_with_app_icon = 0x7f0800de;
    /**
     * The framework_app_ numbers are single digits, so letter order matches number order. App n
     * maps to 0x7f0800df + (n − 1); for example, n = 3 gives 0x7f0800e1. This only works because
     * no suffix reaches 10.
     */
    public static final int framework_app_1_icon = 0x7f0800df;
    public static final int framework_app_2_icon = 0x7f0800e0;
    public static final int framework_app_3_icon = 0x7f0800e1;
    public static final int framework_app_4_icon = 0x7f0800e2;
    public static final int framework_app_5_icon = 0x7f0800e3;
    public static final int future_task_icon = 0x7f0800e4;
    public static final int generic_task_watermark = 0x7f0800e5;
    public static final int googleg_disabled_color_18 = 0x7f0800e6;
    public static final int googleg_standard_color_18 = 0x7f0800e7;
    public static final int greencheck_with_shadow = 0x7f0800e8;
    public static final int happy_together_alert = 0x7f0800e9;
    public static final int health_advisory_task_watermark = 0x7f0800ea;
    public static final int health_wallet = 0x7f0800eb;
    /**
     * The healthfeed_ block fills 68 IDs, 0x7f0800ec to 0x7f08012f (0x12f − 0xec + 1 = 68), making
     * it the largest run after the menu_ and wp_ names. Base names precede their longer forms:
     * accountsummary takes 0x7f0800ec, ahead of accountsummarymajorwarning at 0x7f0800ed.
     */
    public static final int healthfeed_accountsummary = 0x7f0800ec;
    public static final int healthfeed_accountsummarymajorwarning = 0x7f0800ed;
    public static final int healthfeed_accountsummaryminorwarning = 0x7f0800ee;
    public static final int healthfeed_accountsummaryzerobalance = 0x7f0800ef;
    public static final int healthfeed_advancedcareplanning = 0x7f0800f0;
    public static final int healthfeed_appreview = 0x7f0800f1;
    public static final int healthfeed_availablequestionnaire = 0x7f0800f2;
    public static final int healthfeed_careeverywhere = 0x7f0800f3;
    public static final int healthfeed_consolidatedsecurecontacts = 0x7f0800f4;
    public static final int healthfeed_covidstatus = 0x7f0800f5;
    public static final int healthfeed_emailneedsattention = 0x7f0800f6;
    public static final int healthfeed_esigndocument = 0x7f0800f7;
    public static final int healthfeed_estimate = 0x7f0800f8;
    public static final int healthfeed_fastpass = 0x7f0800f9;
    public static final int healthfeed_fastpassfailure = 0x7f0800fa;
    public static final int healthfeed_featurelibrary = 0x7f0800fb;
    public static final int healthfeed_financialassistanceletter = 0x7f0800fc;
    public static final int healthfeed_happytogether = 0x7f0800fd;
    public static final int healthfeed_healthreminder = 0x7f0800fe;
    public static final int healthfeed_insurancepremiumbalance = 0x7f0800ff;
    public static final int healthfeed_message = 0x7f080100;
    public static final int healthfeed_messageattachment = 0x7f080101;
    public static final int healthfeed_mobileneedsattention = 0x7f080102;
    public static final int healthfeed_newbillingletter = 0x7f080103;
    public static final int healthfeed_neweob = 0x7f080104;
    public static final int healthfeed_newletter = 0x7f080105;
    public static final int healthfeed_newscheduleorder = 0x7f080106;
    public static final int healthfeed_newsimpleorder = 0x7f080107;
    public static final int healthfeed_nosecurecontacts = 0x7f080108;
    public static final int healthfeed_notificationpreferences = 0x7f080109;
    public static final int healthfeed_paperless = 0x7f08010a;
    /**
     * The paperless names interleave with their subicon forms because each subicon name extends
     * its base. The order is paperless, paperlesseob, paperlesseobsubicon, paperlessinvoice,
     * paperlessinvoicesubicon, paperlesssubicon, at 0x7f08010a through 0x7f08010f.
     */
    public static final int healthfeed_paperlesseob = 0x7f08010b;
    public static final int healthfeed_paperlesseobsubicon = 0x7f08010c;
    public static final int healthfeed_paperlessinvoice = 0x7f08010d;
    public static final int healthfeed_paperlessinvoicesubicon = 0x7f08010e;
    public static final int healthfeed_paperlesssubicon = 0x7f08010f;
    public static final int healthfeed_passwordexpiration = 0x7f080110;
    public static final int healthfeed_preghub = 0x7f080111;
    public static final int healthfeed_pregnancyhubad = 0x7f080112;
    public static final int healthfeed_premiumbalance = 0x7f080113;
    public static final int healthfeed_premiumbalancemajorwarning = 0x7f080114;
    public static final int healthfeed_premiumbalanceminorwarning = 0x7f080115;
    public static final int healthfeed_releaseddocument = 0x7f080116;
    public static final int healthfeed_research = 0x7f080117;
    public static final int healthfeed_rxexpiring = 0x7f080118;
    public static final int healthfeed_rxready = 0x7f080119;
    public static final int healthfeed_secondarylogin = 0x7f08011a;
    public static final int healthfeed_shareeverywhere = 0x7f08011b;
    public static final int healthfeed_socialcare = 0x7f08011c;
    public static final int healthfeed_testresult = 0x7f08011d;
    public static final int healthfeed_ticket = 0x7f08011e;
    public static final int healthfeed_todo = 0x7f08011f;
    public static final int healthfeed_todochanges = 0x7f080120;
    public static final int healthfeed_todochangessubicon = 0x7f080121;
    public static final int healthfeed_todooverdue = 0x7f080122;
    public static final int healthfeed_trendsdashboard = 0x7f080123;
    public static final int healthfeed_upcomingappointment = 0x7f080124;
    public static final int healthfeed_videovisit = 0x7f080125;
    public static final int healthfeed_visitsummary = 0x7f080126;
    /**
     * The nine zerostate names take 0x7f080127 to 0x7f08012f in letter order, boat through sun. An
     * index into these would be 0x7f080127 + k for k from 0 to 8; for example, k = 4 gives
     * 0x7f08012b, kite.
     */
    public static final int healthfeed_zerostateboat = 0x7f080127;
    public static final int healthfeed_zerostateglasses = 0x7f080128;
    public static final int healthfeed_zerostatehelicopter = 0x7f080129;
    public static final int healthfeed_zerostatehotairballoon = 0x7f08012a;
    public static final int healthfeed_zerostatekite = 0x7f08012b;
    public static final int healthfeed_zerostateplant = 0x7f08012c;
    public static final int healthfeed_zerostatestar = 0x7f08012d;
    public static final int healthfeed_zerostatesubmarine = 0x7f08012e;
    public static final int healthfeed_zerostatesun = 0x7f08012f;
    /**
     * The ic_ names take 0x7f080130 to 0x7f080143. Each web arrow is followed by its _disabled and
     * _statelist forms, so back covers 0x7f08013e to 0x7f080140 and forward covers 0x7f080141 to
     * 0x7f080143.
     */
    public static final int ic_arrow_down_24dp = 0x7f080130;
    public static final int ic_check = 0x7f080131;
    public static final int ic_clock_black_24dp = 0x7f080132;
    public static final int ic_done = 0x7f080133;
    public static final int ic_keyboard_black_24dp = 0x7f080134;
    public static final int ic_left_arrow = 0x7f080135;
    public static final int ic_list = 0x7f080136;
    public static final int ic_mtrl_checked_circle = 0x7f080137;
    public static final int ic_mtrl_chip_checked_black = 0x7f080138;
    public static final int ic_mtrl_chip_checked_circle = 0x7f080139;
    public static final int ic_mtrl_chip_close_circle = 0x7f08013a;
    public static final int ic_question = 0x7f08013b;
    public static final int ic_right_arrow = 0x7f08013c;
    public static final int ic_ring = 0x7f08013d;
    public static final int ic_web_back_arrow = 0x7f08013e;
    public static final int ic_web_back_arrow_disabled = 0x7f08013f;
    public static final int ic_web_back_arrow_statelist = 0x7f080140;
    public static final int ic_web_forward_arrow = 0x7f080141;
    public static final int ic_web_forward_arrow_disabled = 0x7f080142;
    public static final int ic_web_forward_arrow_statelist = 0x7f080143;
    public static final int id_card = 0x7f080144;
    public static final int incomplete_task_or_med = 0x7f080145;
    public static final int info_button = 0x7f080146;
    public static final int information_circle_with_outline = 0x7f080147;
    public static final int locationpin_with_shadow = 0x7f080148;
    public static final int login_nav_mychartbyepic = 0x7f080149;
    /**
     * The ten material_ names take 0x7f08014a to 0x7f080153. Among the keyboard arrows, left,
     * next, previous and right sort by letter, not by direction.
     */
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
    public static final int medication_task_watermark = 0x7f080154;
    /**
     * The menu_ block fills 80 IDs, 0x7f080155 to 0x7f0801a4 (0x1a4 − 0x155 + 1 = 80). Names here
     * run together without separators, so medicalandfamilyhistory sorts before medicalhistory
     * because "a" precedes "h" at the first differing place.
     */
    public static final int menu_adddependent = 0x7f080155;
    public static final int menu_apppreferences = 0x7f080156;
    public static final int menu_appsanddevices = 0x7f080157;
    public static final int menu_bedside = 0x7f080158;
    public static final int menu_cancelyourcoverage = 0x7f080159;
    public static final int menu_carejourneys = 0x7f08015a;
    public static final int menu_careteam = 0x7f08015b;
    public static final int menu_changeaddress = 0x7f08015c;
    public static final int menu_changepcp = 0x7f08015d;
    public static final int menu_changeshortcuts = 0x7f08015e;
    public static final int menu_claims = 0x7f08015f;
    public static final int menu_cliniccalls = 0x7f080160;
    public static final int menu_cliniclocations = 0x7f080161;
    public static final int menu_communicationpreferences = 0x7f080162;
    public static final int menu_computerreadableexport = 0x7f080163;
    public static final int menu_coveragechangerequests = 0x7f080164;
    public static final int menu_coveragedetails = 0x7f080165;
    public static final int menu_covidstatus = 0x7f080166;
    public static final int menu_dayataglance = 0x7f080167;
    public static final int menu_education = 0x7f080168;
    public static final int menu_endoflifeplanning = 0x7f080169;
    public static final int menu_estimates = 0x7f08016a;
    public static final int menu_evisit = 0x7f08016b;
    public static final int menu_eyeglassprescription = 0x7f08016c;
    public static final int menu_financialassistance = 0x7f08016d;
    public static final int menu_geneticprofile = 0x7f08016e;
    public static final int menu_glucometerrecordings = 0x7f08016f;
    public static final int menu_growthcharts = 0x7f080170;
    public static final int menu_healthreports = 0x7f080171;
    public static final int menu_healthsummary = 0x7f080172;
    public static final int menu_healthtracker = 0x7f080173;
    public static final int menu_historyquestionnaire = 0x7f080174;
    public static final int menu_implants = 0x7f080175;
    public static final int menu_insurance = 0x7f080176;
    public static final int menu_insuranceidcard = 0x7f080177;
    public static final int menu_learninglibrary = 0x7f080178;
    public static final int menu_letters = 0x7f080179;
    public static final int menu_linkmyaccounts = 0x7f08017a;
    public static final int menu_logout = 0x7f08017b;
    public static final int menu_lucy = 0x7f08017c;
    public static final int menu_medicaladvice = 0x7f08017d;
    /**
     * Here medicalandfamilyhistory (0x7f08017e) and medicalhistory (0x7f08017f) are next to each
     * other only by letter order. They are separate fields, and a reader must pick the exact name
     * it needs.
     */
    public static final int menu_medicalandfamilyhistory = 0x7f08017e;
    public static final int menu_medicalhistory = 0x7f08017f;
    public static final int menu_medications = 0x7f080180;
    public static final int menu_messagecenter = 0x7f080181;
    public static final int menu_mobileaccountsettings = 0x7f080182;
    public static final int menu_mobilepersonalize = 0x7f080183;
    public static final int menu_myconditions = 0x7f080184;
    public static final int menu_mydocuments = 0x7f080185;
    public static final int menu_onmyway = 0x7f080186;
    public static final int menu_otherpreferences = 0x7f080187;
    public static final int menu_paybills = 0x7f080188;
    public static final int menu_personalinformation = 0x7f080189;
    public static final int menu_planofcare = 0x7f08018a;
    public static final int menu_premiumbill = 0x7f08018b;
    public static final int menu_preventivecare = 0x7f08018c;
    public static final int menu_profile = 0x7f08018d;
    public static final int menu_providersearch = 0x7f08018e;
    public static final int menu_questionnaires = 0x7f08018f;
    public static final int menu_referrals = 0x7f080190;
    public static final int menu_removedependent = 0x7f080191;
    public static final int menu_requestreferral = 0x7f080192;
    public static final int menu_researchstudies = 0x7f080193;
    public static final int menu_scheduleappointment = 0x7f080194;
    public static final int menu_searchmedicallibrary = 0x7f080195;
    public static final int menu_security = 0x7f080196;
    public static final int menu_shareeverywhere = 0x7f080197;
    public static final int menu_sharemyrecord = 0x7f080198;
    public static final int menu_socialassistance = 0x7f080199;
    public static final int menu_stork = 0x7f08019a;
    public static final int menu_switchorganizations = 0x7f08019b;
    public static final int menu_symptomchecker = 0x7f08019c;
    public static final int menu_telehealth = 0x7f08019d;
    public static final int menu_testresults = 0x7f08019e;
    public static final int menu_todo = 0x7f08019f;
    public static final int menu_trackmyhealth = 0x7f0801a0;
    public static final int menu_trendsdashboard = 0x7f0801a1;
    public static final int menu_upcomingtestsandprocedures = 0x7f0801a2;
    public static final int menu_visits = 0x7f0801a3;
    public static final int menu_whosaccessedmyrecord = 0x7f0801a4;
    /**
     * The ten mtrl_ names take 0x7f0801a5 to 0x7f0801ae. The popupmenu background comes before its
     * _dark form at 0x7f0801ad because a base name sorts before its extensions.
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
    public static final int mychart_header = 0x7f0801b2;
    public static final int nav_epiclogoblack = 0x7f0801b3;
    public static final int nav_epiclogowhite = 0x7f0801b4;
    public static final int navigation_empty_icon = 0x7f0801b5;
    /**
     * The notification_ names take 0x7f0801b6 to 0x7f0801c0. The name
     * notify_panel_notification_icon_bg is not part of this run: "notify" sorts after
     * "notification" since 'y' follows 'i', so it falls just after at 0x7f0801c1.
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
    /**
     * The nine onboarding_ names take 0x7f0801c2 to 0x7f0801ca. The four ms_ names sit together
     * because they share that prefix: circles, icons, main_circle, menu_bars.
     */
    public static final int onboarding_covid_quick_access = 0x7f0801c2;
    public static final int onboarding_feed = 0x7f0801c3;
    public static final int onboarding_mixed_feed = 0x7f0801c4;
    public static final int onboarding_ms_circles = 0x7f0801c5;
    public static final int onboarding_ms_icons = 0x7f0801c6;
    public static final int onboarding_ms_main_circle = 0x7f0801c7;
    public static final int onboarding_ms_menu_bars = 0x7f0801c8;
    public static final int onboarding_proxy_selector = 0x7f0801c9;
    public static final int onboarding_welcome = 0x7f0801ca;
    public static final int overdue_task_icon = 0x7f0801cb;
    public static final int person = 0x7f0801cc;
    public static final int preference_list_divider_material = 0x7f0801cd;
    /**
     * The 42 progresssizew names (w1 to w42) take 0x7f0801ce to 0x7f0801f7, but in text order, not
     * week order. So the ID cannot be computed as a base plus the week. For example, 0x7f0801ce +
     * (2 − 1) = 0x7f0801cf, which is w10, while w2 is 0x7f0801d9. Pick the field by its name
     * instead.
     */
    public static final int pregnancyhub_progresssizew1 = 0x7f0801ce;
    public static final int pregnancyhub_progresssizew10 = 0x7f0801cf;
    public static final int pregnancyhub_progresssizew11 = 0x7f0801d0;
    public static final int pregnancyhub_progresssizew12 = 0x7f0801d1;
    public static final int pregnancyhub_progresssizew13 = 0x7f0801d2;
    public static final int pregnancyhub_progresssizew14 = 0x7f0801d3;
    public static final int pregnancyhub_progresssizew15 = 0x7f0801d4;
    public static final int pregnancyhub_progresssizew16 = 0x7f0801d5;
    public static final int pregnancyhub_progresssizew17 = 0x7f0801d6;
    public static final int pregnancyhub_progresssizew18 = 0x7f0801d7;
    public static final int pregnancyhub_progresssizew19 = 0x7f0801d8;
    /**
     * Here w2 comes after all of w10 to w19. Sorting compares characters one by one, and "w2" is
     * greater than "w1x" at the second character, so w2 lands at 0x7f0801d9 rather than second in
     * the run.
     */
    public static final int pregnancyhub_progresssizew2 = 0x7f0801d9;
    public static final int pregnancyhub_progresssizew20 = 0x7f0801da;
    public static final int pregnancyhub_progresssizew21 = 0x7f0801db;
    public static final int pregnancyhub_progresssizew22 = 0x7f0801dc;
    public static final int pregnancyhub_progresssizew23 = 0x7f0801dd;
    public static final int pregnancyhub_progresssizew24 = 0x7f0801de;
    public static final int pregnancyhub_progresssizew25 = 0x7f0801df;
    public static final int pregnancyhub_progresssizew26 = 0x7f0801e0;
    public static final int pregnancyhub_progresssizew27 = 0x7f0801e1;
    public static final int pregnancyhub_progresssizew28 = 0x7f0801e2;
    public static final int pregnancyhub_progresssizew29 = 0x7f0801e3;
    /**
     * The single-digit weeks land after their two-digit runs: w3 at 0x7f0801e4, w4 at 0x7f0801ef,
     * and w5 to w9 at 0x7f0801f3 to 0x7f0801f7. Only w1 is in week order relative to its
     * neighbours, at the start of the run.
     */
    public static final int pregnancyhub_progresssizew3 = 0x7f0801e4;
    public static final int pregnancyhub_progresssizew30 = 0x7f0801e5;
    public static final int pregnancyhub_progresssizew31 = 0x7f0801e6;
    public static final int pregnancyhub_progresssizew32 = 0x7f0801e7;
    public static final int pregnancyhub_progresssizew33 = 0x7f0801e8;
    public static final int pregnancyhub_progresssizew34 = 0x7f0801e9;
    public static final int pregnancyhub_progresssizew35 = 0x7f0801ea;
    public static final int pregnancyhub_progresssizew36 = 0x7f0801eb;
    public static final int pregnancyhub_progresssizew37 = 0x7f0801ec;
    public static final int pregnancyhub_progresssizew38 = 0x7f0801ed;
    public static final int pregnancyhub_progresssizew39 = 0x7f0801ee;
    public static final int pregnancyhub_progresssizew4 = 0x7f0801ef;
    public static final int pregnancyhub_progresssizew40 = 0x7f0801f0;
    public static final int pregnancyhub_progresssizew41 = 0x7f0801f1;
    public static final int pregnancyhub_progresssizew42 = 0x7f0801f2;
    public static final int pregnancyhub_progresssizew5 = 0x7f0801f3;
    public static final int pregnancyhub_progresssizew6 = 0x7f0801f4;
    public static final int pregnancyhub_progresssizew7 = 0x7f0801f5;
    public static final int pregnancyhub_progresssizew8 = 0x7f0801f6;
    public static final int pregnancyhub_progresssizew9 = 0x7f0801f7;
    public static final int qr_code = 0x7f0801f8;
    public static final int questionnaire_task_watermark = 0x7f0801f9;
    /**
     * The six read_indicator_ names (0x7f0801fa to 0x7f0801ff) sort under "r". The
     * unread_indicator_ names sort under "u", from 0x7f08020d, and include one more name, dot, so
     * the two sets have different counts: 6 and 7.
     */
    public static final int read_indicator_beaker = 0x7f0801fa;
    public static final int read_indicator_document = 0x7f0801fb;
    public static final int read_indicator_envelope = 0x7f0801fc;
    public static final int read_indicator_medkit = 0x7f0801fd;
    public static final int read_indicator_note = 0x7f0801fe;
    public static final int read_indicator_xray = 0x7f0801ff;
    public static final int right_chevron = 0x7f080200;
    public static final int signal_with_slash = 0x7f080201;
    public static final int status_test_result = 0x7f080202;
    /**
     * The four syringe names take 0x7f080203 to 0x7f080206: syringe, syringe_emblem,
     * syringe_emblem_yield, syringe_yield. A base name sorts before anything that extends it.
     */
    public static final int syringe = 0x7f080203;
    public static final int syringe_emblem = 0x7f080204;
    public static final int syringe_emblem_yield = 0x7f080205;
    public static final int syringe_yield = 0x7f080206;
    public static final int test_custom_background = 0x7f080207;
    public static final int thumbnail_covidcredentials = 0x7f080208;
    public static final int thumbnail_shareeverywhere = 0x7f080209;
    public static final int thumbnail_videovisit = 0x7f08020a;
    /**
     * The tooltip frame pair gives dark 0x7f08020b and light 0x7f08020c because "d" sorts before
     * "l".
     */
    public static final int tooltip_frame_dark = 0x7f08020b;
    public static final int tooltip_frame_light = 0x7f08020c;
    /**
     * This set runs beaker, document, dot, envelope, medkit, note, xray at 0x7f08020d to
     * 0x7f080213. The extra dot falls between document and envelope by letter, so this set's
     * offsets differ from the read_indicator_ set from that point on.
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
     * The wp_ block is the largest here, 387 IDs from 0x7f080216 to 0x7f080398 (0x398 − 0x216 + 1
     * = 387). Inside it, each further prefix forms its own sorted run. An added or removed wp_
     * name would move the IDs of everything after it, up to yield_yellow.
     */
    public static final int wp_2do_expand_more_white = 0x7f080216;
    public static final int wp_abnormal = 0x7f080217;
    public static final int wp_actionbar_logo_dark = 0x7f080218;
    public static final int wp_actionbar_logo_light = 0x7f080219;
    public static final int wp_add_attachment = 0x7f08021a;
    public static final int wp_add_icon = 0x7f08021b;
    public static final int wp_alert_access_expiry = 0x7f08021c;
    public static final int wp_alert_jump = 0x7f08021d;
    public static final int wp_alert_notification_background = 0x7f08021e;
    public static final int wp_alert_notification_background_dark = 0x7f08021f;
    public static final int wp_allergies_icon = 0x7f080220;
    public static final int wp_allergy_animal = 0x7f080221;
    public static final int wp_allergy_chemical = 0x7f080222;
    public static final int wp_allergy_default = 0x7f080223;
    public static final int wp_allergy_drug = 0x7f080224;
    public static final int wp_allergy_environment = 0x7f080225;
    public static final int wp_allergy_food = 0x7f080226;
    public static final int wp_allergy_plant = 0x7f080227;
    public static final int wp_allergy_systemic = 0x7f080228;
    public static final int wp_announcements_alert = 0x7f080229;
    public static final int wp_apt_arrival_permission_warning = 0x7f08022a;
    public static final int wp_arrow_navigation = 0x7f08022b;
    public static final int wp_attachments_paperclip = 0x7f08022c;
    public static final int wp_authenticate_code_icon = 0x7f08022d;
    public static final int wp_banner_background_default = 0x7f08022e;
    public static final int wp_bottom_end_shadow = 0x7f08022f;
    public static final int wp_brokenlink_badge = 0x7f080230;
    public static final int wp_button_background_round = 0x7f080231;
    public static final int wp_button_background_round_shape = 0x7f080232;
    public static final int wp_button_flat_disabled = 0x7f080233;
    public static final int wp_button_login = 0x7f080234;
    public static final int wp_button_login_selector = 0x7f080235;
    public static final int wp_calendar = 0x7f080236;
    public static final int wp_card_transparency_pressed = 0x7f080237;
    public static final int wp_card_transparency_white_pressed = 0x7f080238;
    /**
     * The five wp_card_type_ names take 0x7f080239 to 0x7f08023d in letter order:
     * american_express, diners_club, discover, master_card, visa. In diners_club before discover,
     * "i" before "s" decides.
     */
    public static final int wp_card_type_american_express = 0x7f080239;
    public static final int wp_card_type_diners_club = 0x7f08023a;
    public static final int wp_card_type_discover = 0x7f08023b;
    public static final int wp_card_type_master_card = 0x7f08023c;
    public static final int wp_card_type_visa = 0x7f08023d;
    public static final int wp_careteam_black_translucent_background = 0x7f08023e;
    public static final int wp_careteam_featured_provider_pin = 0x7f08023f;
    public static final int wp_careteam_icon_forward_chevron_ios_style = 0x7f080240;
    public static final int wp_careteam_location_status_icon = 0x7f080241;
    public static final int wp_careteam_providerlist_filter_icon = 0x7f080242;
    public static final int wp_careteam_schedule_appointment_icon = 0x7f080243;
    public static final int wp_careteam_send_message_icon = 0x7f080244;
    public static final int wp_careteam_widget_encounter_seeall_icon = 0x7f080245;
    public static final int wp_checkbox_background_gray = 0x7f080246;
    public static final int wp_checkbox_background_green = 0x7f080247;
    public static final int wp_checkbox_remember_selector = 0x7f080248;
    public static final int wp_checkmark = 0x7f080249;
    public static final int wp_circle_border = 0x7f08024a;
    public static final int wp_circle_with_question_mark = 0x7f08024b;
    public static final int wp_clock_lightgray = 0x7f08024c;
    public static final int wp_colored_external_data_icon = 0x7f08024d;
    public static final int wp_companion_appointment_background = 0x7f08024e;
    public static final int wp_component_table_background = 0x7f08024f;
    public static final int wp_core_circle_background = 0x7f080250;
    public static final int wp_data_loading_error = 0x7f080251;
    public static final int wp_day_week_month_year_background = 0x7f080252;
    /**
     * The four dot indicators pair each plain name with its _bk form: empty (0x7f080253), empty_bk
     * (0x7f080254), full (0x7f080255) and full_bk (0x7f080256).
     */
    public static final int wp_dot_indicator_empty = 0x7f080253;
    public static final int wp_dot_indicator_empty_bk = 0x7f080254;
    public static final int wp_dot_indicator_full = 0x7f080255;
    public static final int wp_dot_indicator_full_bk = 0x7f080256;
    public static final int wp_download_generic = 0x7f080257;
    public static final int wp_edit_text_password = 0x7f080258;
    public static final int wp_edit_text_round_rect_box = 0x7f080259;
    public static final int wp_edit_text_style = 0x7f08025a;
    public static final int wp_edit_text_username = 0x7f08025b;
    public static final int wp_email_delivery_method_icon = 0x7f08025c;
    public static final int wp_envelope_filled = 0x7f08025d;
    public static final int wp_external_data = 0x7f08025e;
    public static final int wp_external_data_badge = 0x7f08025f;
    public static final int wp_external_data_error = 0x7f080260;
    public static final int wp_external_h2g_organization = 0x7f080261;
    public static final int wp_eye = 0x7f080262;
    public static final int wp_eye_crossed_out = 0x7f080263;
    public static final int wp_feature_circle = 0x7f080264;
    public static final int wp_feed_error = 0x7f080265;
    /**
     * The wp_flag_icon_ names fill 17 IDs, 0x7f080266 to 0x7f080276. Two-letter codes mix with the
     * words none and search in plain letter order: no comes before none because it is a prefix,
     * and sa, search, sg follow one another because "a" < "e" < "g".
     */
    public static final int wp_flag_icon_ae = 0x7f080266;
    public static final int wp_flag_icon_au = 0x7f080267;
    public static final int wp_flag_icon_be = 0x7f080268;
    public static final int wp_flag_icon_ca = 0x7f080269;
    public static final int wp_flag_icon_ch = 0x7f08026a;
    public static final int wp_flag_icon_dk = 0x7f08026b;
    public static final int wp_flag_icon_fi = 0x7f08026c;
    public static final int wp_flag_icon_gb = 0x7f08026d;
    public static final int wp_flag_icon_lb = 0x7f08026e;
    public static final int wp_flag_icon_nl = 0x7f08026f;
    public static final int wp_flag_icon_no = 0x7f080270;
    public static final int wp_flag_icon_none = 0x7f080271;
    public static final int wp_flag_icon_sa = 0x7f080272;
    public static final int wp_flag_icon_search = 0x7f080273;
    public static final int wp_flag_icon_sg = 0x7f080274;
    public static final int wp_flag_icon_us = 0x7f080275;
    public static final int wp_flag_icon_za = 0x7f080276;
    /**
     * The selected form of this pair is 0x7f080277 and the unselected form is 0x7f080278, since
     * "s" sorts before "u". The same order holds for the legacy and color picker sets further
     * down.
     */
    public static final int wp_fragment_personalize_item_color_selected = 0x7f080277;
    public static final int wp_fragment_personalize_item_color_unselected = 0x7f080278;
    public static final int wp_geo_needle = 0x7f080279;
    /**
     * The wp_gft_ names fill 18 IDs, 0x7f08027a to 0x7f08028b. The nine metric_ names among them
     * run from blood_drop at 0x7f080281 to weight at 0x7f080289. Here blood_drop sorts before
     * bloodpressure because '_' precedes 'p'.
     */
    public static final int wp_gft_arrow = 0x7f08027a;
    public static final int wp_gft_arrow_dotted = 0x7f08027b;
    public static final int wp_gft_device = 0x7f08027c;
    public static final int wp_gft_google_fit = 0x7f08027d;
    public static final int wp_gft_linked_device_android = 0x7f08027e;
    public static final int wp_gft_linked_device_ios = 0x7f08027f;
    public static final int wp_gft_manage_connections = 0x7f080280;
    public static final int wp_gft_metric_blood_drop = 0x7f080281;
    public static final int wp_gft_metric_bloodpressure = 0x7f080282;
    public static final int wp_gft_metric_body = 0x7f080283;
    public static final int wp_gft_metric_flame = 0x7f080284;
    public static final int wp_gft_metric_glucose = 0x7f080285;
    public static final int wp_gft_metric_pulse = 0x7f080286;
    public static final int wp_gft_metric_running = 0x7f080287;
    public static final int wp_gft_metric_steps = 0x7f080288;
    public static final int wp_gft_metric_weight = 0x7f080289;
    public static final int wp_gft_sync = 0x7f08028a;
    public static final int wp_gft_wifi = 0x7f08028b;
    public static final int wp_globe = 0x7f08028c;
    public static final int wp_h2g_error = 0x7f08028d;
    public static final int wp_happy_together_intro = 0x7f08028e;
    public static final int wp_health_issues_icon = 0x7f08028f;
    public static final int wp_hmp_new_tail = 0x7f080290;
    public static final int wp_hmp_new_tail_border = 0x7f080291;
    public static final int wp_hsu_screening_background = 0x7f080292;
    public static final int wp_ic_chevron_end = 0x7f080293;
    public static final int wp_ic_circle = 0x7f080294;
    public static final int wp_ic_search = 0x7f080295;
    /**
     * The bare wp_icon takes 0x7f080296 just before the wp_icon_ run, because a name sorts before
     * its own extensions.
     */
    public static final int wp_icon = 0x7f080296;
    /**
     * The wp_icon_ run fills 103 IDs, 0x7f080297 to 0x7f0802fd. It opens with 2d_barcode because
     * the digit '2' (0x32) sorts before every letter. Prefixes such as action_, time_ and
     * wait_list_ group their members inside this run.
     */
    public static final int wp_icon_2d_barcode = 0x7f080297;
    public static final int wp_icon_action_accept = 0x7f080298;
    public static final int wp_icon_action_accounts = 0x7f080299;
    public static final int wp_icon_action_compose = 0x7f08029a;
    public static final int wp_icon_action_discard = 0x7f08029b;
    public static final int wp_icon_action_edit = 0x7f08029c;
    public static final int wp_icon_action_home = 0x7f08029d;
    public static final int wp_icon_action_new = 0x7f08029e;
    public static final int wp_icon_action_next_item = 0x7f08029f;
    /**
     * Each next and previous action icon is followed by its _dark form. The order is next_item
     * (0x7f08029f), next_item_dark (0x7f0802a0), previous_item (0x7f0802a1), previous_item_dark
     * (0x7f0802a2).
     */
    public static final int wp_icon_action_next_item_dark = 0x7f0802a0;
    public static final int wp_icon_action_previous_item = 0x7f0802a1;
    public static final int wp_icon_action_previous_item_dark = 0x7f0802a2;
    public static final int wp_icon_action_reply = 0x7f0802a3;
    public static final int wp_icon_action_save = 0x7f0802a4;
    public static final int wp_icon_action_schedule = 0x7f0802a5;
    public static final int wp_icon_action_sendmsg = 0x7f0802a6;
    public static final int wp_icon_action_settings = 0x7f0802a7;
    public static final int wp_icon_action_view_as_list = 0x7f0802a8;
    public static final int wp_icon_add_to_cal = 0x7f0802a9;
    public static final int wp_icon_alarm = 0x7f0802aa;
    public static final int wp_icon_appointment_task = 0x7f0802ab;
    public static final int wp_icon_appointments_pvg = 0x7f0802ac;
    public static final int wp_icon_backspace = 0x7f0802ad;
    public static final int wp_icon_biometric = 0x7f0802ae;
    public static final int wp_icon_blue_arrow = 0x7f0802af;
    public static final int wp_icon_bluetooth = 0x7f0802b0;
    public static final int wp_icon_call = 0x7f0802b1;
    public static final int wp_icon_camera_off = 0x7f0802b2;
    public static final int wp_icon_cancel = 0x7f0802b3;
    public static final int wp_icon_careteam = 0x7f0802b4;
    public static final int wp_icon_change_appointment = 0x7f0802b5;
    public static final int wp_icon_changes_tab_bar = 0x7f0802b6;
    public static final int wp_icon_check_in_online = 0x7f0802b7;
    public static final int wp_icon_chevron_end = 0x7f0802b8;
    public static final int wp_icon_circle_check = 0x7f0802b9;
    public static final int wp_icon_circle_check_outline = 0x7f0802ba;
    public static final int wp_icon_clear_normal = 0x7f0802bb;
    public static final int wp_icon_clock = 0x7f0802bc;
    public static final int wp_icon_completed_task = 0x7f0802bd;
    public static final int wp_icon_confirm = 0x7f0802be;
    public static final int wp_icon_default_person = 0x7f0802bf;
    public static final int wp_icon_delete = 0x7f0802c0;
    public static final int wp_icon_directions = 0x7f0802c1;
    public static final int wp_icon_doctorwithpencil = 0x7f0802c2;
    public static final int wp_icon_double_checkmark = 0x7f0802c3;
    public static final int wp_icon_draggable = 0x7f0802c4;
    public static final int wp_icon_education_task = 0x7f0802c5;
    public static final int wp_icon_familyaccess = 0x7f0802c6;
    public static final int wp_icon_familyaccess_colored = 0x7f0802c7;
    public static final int wp_icon_flowsheet_task = 0x7f0802c8;
    public static final int wp_icon_general_task = 0x7f0802c9;
    /**
     * The three geo_monitored names are active, active_animated and inactive, at 0x7f0802ca to
     * 0x7f0802cc. The animated form sits between the two states only because it extends "active".
     */
    public static final int wp_icon_geo_monitored_active = 0x7f0802ca;
    public static final int wp_icon_geo_monitored_active_animated = 0x7f0802cb;
    public static final int wp_icon_geo_monitored_inactive = 0x7f0802cc;
    public static final int wp_icon_hang_up = 0x7f0802cd;
    public static final int wp_icon_help = 0x7f0802ce;
    public static final int wp_icon_hm_request_appointment = 0x7f0802cf;
    public static final int wp_icon_hm_schedule_appointment = 0x7f0802d0;
    public static final int wp_icon_info = 0x7f0802d1;
    public static final int wp_icon_keyboard = 0x7f0802d2;
    public static final int wp_icon_keypad = 0x7f0802d3;
    public static final int wp_icon_location = 0x7f0802d4;
    public static final int wp_icon_med_task = 0x7f0802d5;
    public static final int wp_icon_message_sent = 0x7f0802d6;
    public static final int wp_icon_microphone_off = 0x7f0802d7;
    public static final int wp_icon_microphone_on = 0x7f0802d8;
    public static final int wp_icon_more_horizontal = 0x7f0802d9;
    public static final int wp_icon_more_info = 0x7f0802da;
    public static final int wp_icon_not_done = 0x7f0802db;
    public static final int wp_icon_notifications = 0x7f0802dc;
    public static final int wp_icon_notifications_on = 0x7f0802dd;
    public static final int wp_icon_notifications_on_indicator = 0x7f0802de;
    public static final int wp_icon_notifications_outline = 0x7f0802df;
    public static final int wp_icon_openurl = 0x7f0802e0;
    public static final int wp_icon_pay_copay = 0x7f0802e1;
    public static final int wp_icon_pay_copay_world = 0x7f0802e2;
    public static final int wp_icon_pct = 0x7f0802e3;
    public static final int wp_icon_person = 0x7f0802e4;
    public static final int wp_icon_phone = 0x7f0802e5;
    public static final int wp_icon_plus = 0x7f0802e6;
    public static final int wp_icon_prep_step_complete = 0x7f0802e7;
    public static final int wp_icon_progress_tab_bar = 0x7f0802e8;
    public static final int wp_icon_questionnaire = 0x7f0802e9;
    public static final int wp_icon_refresh_alt = 0x7f0802ea;
    public static final int wp_icon_remove_circle_outline = 0x7f0802eb;
    public static final int wp_icon_rotate_camera = 0x7f0802ec;
    public static final int wp_icon_share = 0x7f0802ed;
    public static final int wp_icon_starwand = 0x7f0802ee;
    public static final int wp_icon_statements = 0x7f0802ef;
    public static final int wp_icon_thumb = 0x7f0802f0;
    /**
     * The five time_ icons run bedtime, byendofday, evening, midday, morning at 0x7f0802f1 to
     * 0x7f0802f5. This is letter order, so adding one to an ID does not move to the next part of
     * the day.
     */
    public static final int wp_icon_time_bedtime = 0x7f0802f1;
    public static final int wp_icon_time_byendofday = 0x7f0802f2;
    public static final int wp_icon_time_evening = 0x7f0802f3;
    public static final int wp_icon_time_midday = 0x7f0802f4;
    public static final int wp_icon_time_morning = 0x7f0802f5;
    public static final int wp_icon_todo_healthadvisories = 0x7f0802f6;
    public static final int wp_icon_undo = 0x7f0802f7;
    public static final int wp_icon_vv_participants = 0x7f0802f8;
    public static final int wp_icon_wait_list_add = 0x7f0802f9;
    public static final int wp_icon_wait_list_remove = 0x7f0802fa;
    public static final int wp_icon_wand = 0x7f0802fb;
    public static final int wp_icon_warning = 0x7f0802fc;
    public static final int wp_icon_warning_large = 0x7f0802fd;
    public static final int wp_immunizations_icon = 0x7f0802fe;
    public static final int wp_inbox_messages = 0x7f0802ff;
    public static final int wp_indicator_filled = 0x7f080300;
    public static final int wp_indicator_outline = 0x7f080301;
    public static final int wp_information_circle_gray = 0x7f080302;
    /**
     * Two near-identical names sit side by side with separate IDs: information_circle_outline at
     * 0x7f080303 and informationcircle_outline at 0x7f080304. The '_' (95) sorts before 'c' (99),
     * which decides their order.
     */
    public static final int wp_information_circle_outline = 0x7f080303;
    public static final int wp_informationcircle_outline = 0x7f080304;
    public static final int wp_item_feed_now_new_item_circle = 0x7f080305;
    public static final int wp_legacy_personalize_item_color = 0x7f080306;
    public static final int wp_legacy_personalize_item_color_selected = 0x7f080307;
    public static final int wp_legacy_personalize_item_color_unselected = 0x7f080308;
    public static final int wp_linked_account_bell = 0x7f080309;
    public static final int wp_list_divider = 0x7f08030a;
    public static final int wp_login_button = 0x7f08030b;
    public static final int wp_magnifying_glass = 0x7f08030c;
    public static final int wp_med_encounterspecific_hidden_medications_icon = 0x7f08030d;
    public static final int wp_medications_icon = 0x7f08030e;
    public static final int wp_menu_circle_background = 0x7f08030f;
    public static final int wp_menu_clear_search = 0x7f080310;
    public static final int wp_menu_rounded_background = 0x7f080311;
    public static final int wp_menu_search_background = 0x7f080312;
    public static final int wp_menu_search_cursor = 0x7f080313;
    public static final int wp_message_bubble_oval = 0x7f080314;
    public static final int wp_message_bubble_oval_solid_background = 0x7f080315;
    public static final int wp_message_bubble_oval_stroke_background = 0x7f080316;
    public static final int wp_message_tail = 0x7f080317;
    public static final int wp_messagetask_appointment = 0x7f080318;
    public static final int wp_messagetask_complete = 0x7f080319;
    public static final int wp_messagetask_questionnaire = 0x7f08031a;
    public static final int wp_messagetask_unavailable = 0x7f08031b;
    public static final int wp_more_dots_background = 0x7f08031c;
    public static final int wp_more_dots_icon = 0x7f08031d;
    public static final int wp_msg_attachment_item_shape = 0x7f08031e;
    public static final int wp_no_thumbnail_image = 0x7f08031f;
    public static final int wp_no_thumbnail_video = 0x7f080320;
    public static final int wp_notification_background = 0x7f080321;
    public static final int wp_now_activity_chevron_right = 0x7f080322;
    public static final int wp_now_activity_unread_badge = 0x7f080323;
    public static final int wp_now_close_menu_item_background = 0x7f080324;
    public static final int wp_now_context_inpatient = 0x7f080325;
    public static final int wp_now_context_inpatient_footer_left = 0x7f080326;
    public static final int wp_now_context_inpatient_footer_right = 0x7f080327;
    /**
     * The seven feed header backgrounds start with the base name at 0x7f080328. Next come the end_
     * forms (afternoon, evening, morning) from 0x7f080329 to 0x7f08032b, then the start_ forms
     * from 0x7f08032c to 0x7f08032e, because "end" sorts before "start".
     */
    public static final int wp_now_context_inpatient_item_feed_header_background = 0x7f080328;
    public static final int wp_now_context_inpatient_item_feed_header_background_end_afternoon = 0x7f080329;
    public static final int wp_now_context_inpatient_item_feed_header_background_end_evening = 0x7f08032a;
    public static final int wp_now_context_inpatient_item_feed_header_background_end_morning = 0x7f08032b;
    public static final int wp_now_context_inpatient_item_feed_header_background_start_afternoon = 0x7f08032c;
    public static final int wp_now_context_inpatient_item_feed_header_background_start_evening = 0x7f08032d;
    public static final int wp_now_context_inpatient_item_feed_header_background_start_morning = 0x7f08032e;
    /**
     * The wp_now_icon_ names take 0x7f08032f to 0x7f080346. Many come in pairs with a _classic
     * form right after the plain one; for example, medications is 0x7f080339 and
     * medications_classic is 0x7f08033a. A few names, such as missing and moviecamera, have no
     * pair.
     */
    public static final int wp_now_icon = 0x7f08032f;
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
    /**
     * The five wp_now_tab_icon_ names take 0x7f080349 to 0x7f08034d: careteam, education,
     * medications, problems, testresults, in letter order.
     */
    public static final int wp_now_tab_icon_careteam = 0x7f080349;
    public static final int wp_now_tab_icon_education = 0x7f08034a;
    public static final int wp_now_tab_icon_medications = 0x7f08034b;
    public static final int wp_now_tab_icon_problems = 0x7f08034c;
    public static final int wp_now_tab_icon_testresults = 0x7f08034d;
    public static final int wp_onboarding_circle = 0x7f08034e;
    public static final int wp_outline_dashed_rounded_rect = 0x7f08034f;
    public static final int wp_password_change_icon = 0x7f080350;
    public static final int wp_password_forgot_icon = 0x7f080351;
    public static final int wp_pct_delete = 0x7f080352;
    public static final int wp_pct_edit = 0x7f080353;
    public static final int wp_pdf_icon = 0x7f080354;
    public static final int wp_pdf_page_count_background = 0x7f080355;
    public static final int wp_pdf_page_number_background = 0x7f080356;
    public static final int wp_pencil = 0x7f080357;
    public static final int wp_person_with_plus = 0x7f080358;
    /**
     * The color picker button set runs background, selected, unselected at 0x7f080359 to
     * 0x7f08035b, placed by letter order like the personalize sets above.
     */
    public static final int wp_personalize_color_picker_button_background = 0x7f080359;
    public static final int wp_personalize_color_picker_button_selected = 0x7f08035a;
    public static final int wp_personalize_color_picker_button_unselected = 0x7f08035b;
    public static final int wp_progress_bar = 0x7f08035c;
    public static final int wp_provider_unread_message = 0x7f08035d;
    public static final int wp_provider_unread_shape = 0x7f08035e;
    public static final int wp_pulsing_heard_fg = 0x7f08035f;
    public static final int wp_pulsing_heart_bg = 0x7f080360;
    public static final int wp_question_circle = 0x7f080361;
    public static final int wp_read_indicator_envelope = 0x7f080362;
    public static final int wp_refresh_icon = 0x7f080363;
    public static final int wp_schedule_hide_medications_icon = 0x7f080364;
    public static final int wp_search_name = 0x7f080365;
    public static final int wp_searchicon = 0x7f080366;
    /**
     * The three segmented control parts take 0x7f080367 to 0x7f080369. Letter order here happens
     * to match left, mid, right position order, because 'l' < 'm' < 'r'.
     */
    public static final int wp_segmented_control_left_segment = 0x7f080367;
    public static final int wp_segmented_control_mid_segment = 0x7f080368;
    public static final int wp_segmented_control_right_segment = 0x7f080369;
    public static final int wp_sent_messages = 0x7f08036a;
    public static final int wp_settings_email_phone = 0x7f08036b;
    public static final int wp_shape_circle = 0x7f08036c;
    public static final int wp_share_everywhere_allergies_icon = 0x7f08036d;
    public static final int wp_share_everywhere_health_issues_icon = 0x7f08036e;
    public static final int wp_share_everywhere_immunizations_icon = 0x7f08036f;
    public static final int wp_share_everywhere_logo = 0x7f080370;
    public static final int wp_share_everywhere_medications_icon = 0x7f080371;
    public static final int wp_share_everywhere_token_background = 0x7f080372;
    /**
     * The six slot_circle names run available, available_wknd, empty, empty_wknd, selected,
     * selected_empty, at 0x7f080373 to 0x7f080378. Each _wknd form sits right after its base,
     * while selected_empty extends selected rather than empty.
     */
    public static final int wp_slot_circle_available = 0x7f080373;
    public static final int wp_slot_circle_available_wknd = 0x7f080374;
    public static final int wp_slot_circle_empty = 0x7f080375;
    public static final int wp_slot_circle_empty_wknd = 0x7f080376;
    public static final int wp_slot_circle_selected = 0x7f080377;
    public static final int wp_slot_circle_selected_empty = 0x7f080378;
    /**
     * The three slot_rectangle_border names take 0x7f080379 to 0x7f08037b: the plain border, then
     * _pressed, then _selector.
     */
    public static final int wp_slot_rectangle_border = 0x7f080379;
    public static final int wp_slot_rectangle_border_pressed = 0x7f08037a;
    public static final int wp_slot_rectangle_border_selector = 0x7f08037b;
    public static final int wp_sms_delivery_method_icon = 0x7f08037c;
    public static final int wp_switch_org_icon = 0x7f08037d;
    public static final int wp_task_icon = 0x7f08037e;
    public static final int wp_text_area_border = 0x7f08037f;
    public static final int wp_tiff_icon = 0x7f080380;
    public static final int wp_tmh_add_readings = 0x7f080381;
    public static final int wp_tmh_row_more_info = 0x7f080382;
    public static final int wp_todo_checkmark_circle = 0x7f080383;
    public static final int wp_todo_layout_rounded_corners = 0x7f080384;
    public static final int wp_todo_summary_background = 0x7f080385;
    /**
     * The five wp_tutorial_ names take 0x7f080386 to 0x7f08038a. The two page indicator forms,
     * default and selected, follow the plain page_indicator name.
     */
    public static final int wp_tutorial_back = 0x7f080386;
    public static final int wp_tutorial_forward = 0x7f080387;
    public static final int wp_tutorial_page_indicator = 0x7f080388;
    public static final int wp_tutorial_page_indicator_default = 0x7f080389;
    public static final int wp_tutorial_page_indicator_selected = 0x7f08038a;
    /**
     * The eight wp_two_factor_ names take 0x7f08038b to 0x7f080392. The onboarding steps sort one,
     * three, two at 0x7f080390, 0x7f080391 and 0x7f080392, so step order can't be read from the
     * IDs.
     */
    public static final int wp_two_factor_code_entry_background = 0x7f08038b;
    public static final int wp_two_factor_code_entry_background_white = 0x7f08038c;
    public static final int wp_two_factor_enrollment_icon = 0x7f08038d;
    public static final int wp_two_factor_enrollment_skipped_icon = 0x7f08038e;
    public static final int wp_two_factor_onboarding_badge_background = 0x7f08038f;
    public static final int wp_two_factor_onboarding_step_one_icon = 0x7f080390;
    public static final int wp_two_factor_onboarding_step_three_icon = 0x7f080391;
    public static final int wp_two_factor_onboarding_step_two_icon = 0x7f080392;
    public static final int wp_unread_indicator_envelope = 0x7f080393;
    public static final int wp_upcoming_appt_arrival_view_background_default = 0x7f080394;
    public static final int wp_video_visit_button_prefix = 0x7f080395;
    public static final int wp_video_visit_list = 0x7f080396;
    public static final int wp_video_visit_list_disabled = 0x7f080397;
    public static final int wp_waiting_room_background = 0x7f080398;
    /**
     * Ends the table at entry 0x399 (921). With the first entry at 0x00a (10), the file spans 921
     * − 10 + 1 = 912 consecutive IDs, one per field. No value is repeated and none is skipped.
     */
    public static final int yield_yellow = 0x7f080399;

    /**
     * Being the only constructor and private, it stops any instance from being created outside
     * this class. Every field is static, so an instance would have nothing of its own to hold.
     */
    private R$drawable() {
    }
}

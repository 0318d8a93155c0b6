/*
 * Declares the integer IDs that the Android resource system uses for the app's drawables, so code
 * can pass a named field instead of a raw number to any API that takes a drawable resource ID. The
 * class holds only static final ints and a private constructor. It keeps no mutable state and
 * needs no call order beyond normal Java class initialization. Most fields get their value in the
 * declaration and are compile-time constants. A smaller group is declared blank and filled in by
 * the static initializer, which changes how other classes read them.
 */
package com.brivitra.patientengagement.infectioncontrol;

/**
 * Every ID here shares the high bytes 0x7f08, and the low 16 bits vary per field. This follows the
 * usual Android resource ID layout: package byte, then type byte, then entry index. The IDs rise
 * strictly in the order the fields are declared, which also proves no two fields share an ID. That
 * order holds across both initialized and blank fields, because they are interleaved
 * alphabetically and numbered as one sequence.
 */
public final class R$drawable {
  /**
   * Worked split of the first ID, 0x7f08000b: the package byte is 0x7f, the type byte is 0x08 and
   * the entry is 0x000b, which is 11. Code should always use the field rather than the number,
   * because the number is only valid for this exact set of resources.
   */
  public static final int abc_ab_share_pack_mtrl_alpha=0x7f08000b;
  public static final int abc_action_bar_item_background_material=0x7f08000c;
  public static final int abc_btn_borderless_material=0x7f08000d;
  public static final int abc_btn_check_material=0x7f08000e;
  public static final int abc_btn_check_material_anim=0x7f08000f;
  /**
   * The numeric suffixes are just part of the name and do not encode the ID. Here _000 and _015
   * get the adjacent entries 0x0010 and 0x0011, just as _00001 and _00012 get 0x0018 and 0x0019
   * further down.
   */
  public static final int abc_btn_check_to_on_mtrl_000=0x7f080010;
  public static final int abc_btn_check_to_on_mtrl_015=0x7f080011;
  public static final int abc_btn_colored_material=0x7f080012;
  public static final int abc_btn_default_mtrl_shape=0x7f080013;
  public static final int abc_btn_radio_material=0x7f080014;
  public static final int abc_btn_radio_material_anim=0x7f080015;
  public static final int abc_btn_radio_to_on_mtrl_000=0x7f080016;
  public static final int abc_btn_radio_to_on_mtrl_015=0x7f080017;
  public static final int abc_btn_switch_to_on_mtrl_00001=0x7f080018;
  public static final int abc_btn_switch_to_on_mtrl_00012=0x7f080019;
  public static final int abc_cab_background_internal_bg=0x7f08001a;
  public static final int abc_cab_background_top_material=0x7f08001b;
  public static final int abc_cab_background_top_mtrl_alpha=0x7f08001c;
  public static final int abc_control_background_material=0x7f08001d;
  public static final int abc_dialog_material_background=0x7f08001e;
  public static final int abc_edit_text_material=0x7f08001f;
  public static final int abc_ic_ab_back_material=0x7f080020;
  public static final int abc_ic_arrow_drop_right_black_24dp=0x7f080021;
  public static final int abc_ic_clear_material=0x7f080022;
  public static final int abc_ic_commit_search_api_mtrl_alpha=0x7f080023;
  public static final int abc_ic_go_search_api_material=0x7f080024;
  public static final int abc_ic_menu_copy_mtrl_am_alpha=0x7f080025;
  public static final int abc_ic_menu_cut_mtrl_alpha=0x7f080026;
  public static final int abc_ic_menu_overflow_material=0x7f080027;
  public static final int abc_ic_menu_paste_mtrl_am_alpha=0x7f080028;
  public static final int abc_ic_menu_selectall_mtrl_alpha=0x7f080029;
  public static final int abc_ic_menu_share_mtrl_alpha=0x7f08002a;
  public static final int abc_ic_search_api_material=0x7f08002b;
  public static final int abc_ic_voice_search_api_material=0x7f08002c;
  public static final int abc_item_background_holo_dark=0x7f08002d;
  public static final int abc_item_background_holo_light=0x7f08002e;
  public static final int abc_list_divider_material=0x7f08002f;
  public static final int abc_list_divider_mtrl_alpha=0x7f080030;
  public static final int abc_list_focused_holo=0x7f080031;
  public static final int abc_list_longpressed_holo=0x7f080032;
  public static final int abc_list_pressed_holo_dark=0x7f080033;
  public static final int abc_list_pressed_holo_light=0x7f080034;
  public static final int abc_list_selector_background_transition_holo_dark=0x7f080035;
  public static final int abc_list_selector_background_transition_holo_light=0x7f080036;
  public static final int abc_list_selector_disabled_holo_dark=0x7f080037;
  public static final int abc_list_selector_disabled_holo_light=0x7f080038;
  public static final int abc_list_selector_holo_dark=0x7f080039;
  public static final int abc_list_selector_holo_light=0x7f08003a;
  public static final int abc_menu_hardkey_panel_mtrl_mult=0x7f08003b;
  public static final int abc_popup_background_mtrl_mult=0x7f08003c;
  public static final int abc_ratingbar_indicator_material=0x7f08003d;
  public static final int abc_ratingbar_material=0x7f08003e;
  public static final int abc_ratingbar_small_material=0x7f08003f;
  public static final int abc_scrubber_control_off_mtrl_alpha=0x7f080040;
  public static final int abc_scrubber_control_to_pressed_mtrl_000=0x7f080041;
  public static final int abc_scrubber_control_to_pressed_mtrl_005=0x7f080042;
  public static final int abc_scrubber_primary_mtrl_alpha=0x7f080043;
  public static final int abc_scrubber_track_mtrl_alpha=0x7f080044;
  public static final int abc_seekbar_thumb_material=0x7f080045;
  public static final int abc_seekbar_tick_mark_material=0x7f080046;
  public static final int abc_seekbar_track_material=0x7f080047;
  public static final int abc_spinner_mtrl_am_alpha=0x7f080048;
  public static final int abc_spinner_textfield_background_material=0x7f080049;
  public static final int abc_star_black_48dp=0x7f08004a;
  public static final int abc_star_half_black_48dp=0x7f08004b;
  public static final int abc_switch_thumb_material=0x7f08004c;
  public static final int abc_switch_track_mtrl_alpha=0x7f08004d;
  public static final int abc_tab_indicator_material=0x7f08004e;
  public static final int abc_tab_indicator_mtrl_alpha=0x7f08004f;
  public static final int abc_text_cursor_material=0x7f080050;
  public static final int abc_text_select_handle_left_mtrl=0x7f080051;
  public static final int abc_text_select_handle_middle_mtrl=0x7f080052;
  public static final int abc_text_select_handle_right_mtrl=0x7f080053;
  public static final int abc_textfield_activated_mtrl_alpha=0x7f080054;
  public static final int abc_textfield_default_mtrl_alpha=0x7f080055;
  public static final int abc_textfield_search_activated_mtrl_alpha=0x7f080056;
  public static final int abc_textfield_search_default_mtrl_alpha=0x7f080057;
  public static final int abc_textfield_search_material=0x7f080058;
  public static final int abc_vector_test=0x7f080059;
  /**
   * The numbering jumps from 0x7f080059 to 0x7f08005c here. Because of gaps like this, a field's
   * ID cannot be computed from its position or from a neighbour's value plus one.
   */
  public static final int action_x=0x7f08005c;
  public static final int arrow_with_clock=0x7f080065;
  public static final int arrowrightsmall=0x7f080066;
  public static final int avd_hide_password=0x7f080067;
  public static final int avd_show_password=0x7f080068;
  /**
   * This is a blank final with no initializer; its value is set in the static block below. Because
   * it is not a constant expression, other classes read it at run time instead of copying the
   * number in. It also cannot appear as a switch case label or an annotation value.
   */
  public static final int beaker_emblem;
  public static final int beakerwithcritical_emblem;
  public static final int bordered_banner;
  public static final int btn_checkbox_checked_mtrl=0x7f08008e;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation=0x7f08008f;
  public static final int btn_checkbox_unchecked_mtrl=0x7f080090;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation=0x7f080091;
  public static final int btn_radio_off_mtrl=0x7f080093;
  public static final int btn_radio_off_to_on_mtrl_animation=0x7f080094;
  public static final int btn_radio_on_mtrl=0x7f080095;
  public static final int btn_radio_on_to_off_mtrl_animation=0x7f080096;
  public static final int chevrondown=0x7f08009e;
  public static final int circle_background=0x7f08009f;
  public static final int clipboard;
  public static final int clipboard_with_check;
  public static final int clipboard_with_pencil=0x7f0800a3;
  public static final int common_full_open_on_phone=0x7f0800a4;
  public static final int common_google_signin_btn_icon_dark=0x7f0800a5;
  public static final int common_google_signin_btn_icon_dark_focused=0x7f0800a6;
  public static final int common_google_signin_btn_icon_dark_normal=0x7f0800a7;
  public static final int common_google_signin_btn_icon_dark_normal_background=0x7f0800a8;
  public static final int common_google_signin_btn_icon_disabled=0x7f0800a9;
  public static final int common_google_signin_btn_icon_light=0x7f0800aa;
  public static final int common_google_signin_btn_icon_light_focused=0x7f0800ab;
  public static final int common_google_signin_btn_icon_light_normal=0x7f0800ac;
  public static final int common_google_signin_btn_icon_light_normal_background=0x7f0800ad;
  public static final int common_google_signin_btn_text_dark=0x7f0800ae;
  public static final int common_google_signin_btn_text_dark_focused=0x7f0800af;
  public static final int common_google_signin_btn_text_dark_normal=0x7f0800b0;
  public static final int common_google_signin_btn_text_dark_normal_background=0x7f0800b1;
  public static final int common_google_signin_btn_text_disabled=0x7f0800b2;
  public static final int common_google_signin_btn_text_light=0x7f0800b3;
  public static final int common_google_signin_btn_text_light_focused=0x7f0800b4;
  public static final int common_google_signin_btn_text_light_normal=0x7f0800b5;
  public static final int common_google_signin_btn_text_light_normal_background=0x7f0800b6;
  /**
   * This is a run of blank fields that surround covid_quick_access_icon, an initialized constant.
   * When renaming or moving one of these, keep the declaration and its static-block assignment
   * together. Otherwise the field is either never assigned or assigned to the wrong name.
   */
  public static final int covid_barcode_border;
  public static final int covid_prelogin_new_login;
  public static final int covid_prelogin_old_login;
  /**
   * This constant's entry, 0x00be, falls between 0x00bd and 0x00bf, which belong to blank fields.
   * This confirms that constant and blank fields share one numbering sequence rather than two
   * separate ranges.
   */
  public static final int covid_quick_access_icon=0x7f0800be;
  public static final int covid_selectable_card_border;
  public static final int covid_status_white_circle_background;
  public static final int curved_arrow;
  public static final int demo_qr_code=0x7f0800c3;
  public static final int design_fab_background=0x7f0800c4;
  public static final int design_ic_visibility=0x7f0800c5;
  public static final int design_ic_visibility_off=0x7f0800c6;
  public static final int design_password_eye=0x7f0800c7;
  public static final int design_snackbar_background=0x7f0800c8;
  public static final int exclamationcircle;
  public static final int export=0x7f0800d9;
  public static final int fingerprint_dialog_error=0x7f0800da;
  public static final int fingerprint_dialog_fp_icon=0x7f0800db;
  public static final int folder_heart_arrow=0x7f0800dd;
  public static final int googleg_disabled_color_18=0x7f0800e6;
  public static final int googleg_standard_color_18=0x7f0800e7;
  public static final int health_wallet;
  public static final int ic_arrow_down_24dp=0x7f080130;
  public static final int ic_clock_black_24dp=0x7f080132;
  public static final int ic_keyboard_black_24dp=0x7f080134;
  public static final int ic_mtrl_checked_circle=0x7f080137;
  public static final int ic_mtrl_chip_checked_black=0x7f080138;
  public static final int ic_mtrl_chip_checked_circle=0x7f080139;
  public static final int ic_mtrl_chip_close_circle=0x7f08013a;
  public static final int id_card=0x7f080144;
  public static final int info_button=0x7f080146;
  public static final int information_circle_with_outline;
  public static final int material_cursor_drawable=0x7f08014a;
  public static final int material_ic_calendar_black_24dp=0x7f08014b;
  public static final int material_ic_clear_black_24dp=0x7f08014c;
  public static final int material_ic_edit_black_24dp=0x7f08014d;
  public static final int material_ic_keyboard_arrow_left_black_24dp=0x7f08014e;
  public static final int material_ic_keyboard_arrow_next_black_24dp=0x7f08014f;
  public static final int material_ic_keyboard_arrow_previous_black_24dp=0x7f080150;
  public static final int material_ic_keyboard_arrow_right_black_24dp=0x7f080151;
  public static final int material_ic_menu_arrow_down_black_24dp=0x7f080152;
  public static final int material_ic_menu_arrow_up_black_24dp=0x7f080153;
  public static final int mtrl_dialog_background=0x7f0801a5;
  public static final int mtrl_dropdown_arrow=0x7f0801a6;
  public static final int mtrl_ic_arrow_drop_down=0x7f0801a7;
  public static final int mtrl_ic_arrow_drop_up=0x7f0801a8;
  public static final int mtrl_ic_cancel=0x7f0801a9;
  public static final int mtrl_ic_error=0x7f0801aa;
  public static final int mtrl_navigation_bar_item_background=0x7f0801ab;
  public static final int mtrl_popupmenu_background=0x7f0801ac;
  public static final int mtrl_popupmenu_background_dark=0x7f0801ad;
  public static final int mtrl_tabs_default_indicator=0x7f0801ae;
  public static final int mychart_epiclogoblack=0x7f0801af;
  public static final int mychart_epiclogoblack_inline=0x7f0801b0;
  public static final int mychart_epiclogowhite=0x7f0801b1;
  public static final int nav_epiclogoblack=0x7f0801b3;
  public static final int nav_epiclogowhite=0x7f0801b4;
  public static final int navigation_empty_icon=0x7f0801b5;
  public static final int notification_action_background=0x7f0801b6;
  public static final int notification_bg=0x7f0801b7;
  public static final int notification_bg_low=0x7f0801b8;
  public static final int notification_bg_low_normal=0x7f0801b9;
  public static final int notification_bg_low_pressed=0x7f0801ba;
  public static final int notification_bg_normal=0x7f0801bb;
  public static final int notification_bg_normal_pressed=0x7f0801bc;
  public static final int notification_icon_background=0x7f0801bd;
  public static final int notification_template_icon_bg=0x7f0801be;
  public static final int notification_template_icon_low_bg=0x7f0801bf;
  public static final int notification_tile_bg=0x7f0801c0;
  public static final int notify_panel_notification_icon_bg=0x7f0801c1;
  public static final int person=0x7f0801cc;
  public static final int preference_list_divider_material=0x7f0801cd;
  public static final int qr_code;
  /**
   * The read_ and unread_ forms of the same icon are not a fixed distance apart. For beaker and
   * document, unread minus read is 0x13 (0x20d − 0x1fa). From envelope on it is 0x14 (0x210 −
   * 0x1fc), because unread_indicator_dot sits between them. Switching between the two forms
   * therefore has to go by field name, not arithmetic.
   */
  public static final int read_indicator_beaker=0x7f0801fa;
  public static final int read_indicator_document=0x7f0801fb;
  public static final int read_indicator_envelope=0x7f0801fc;
  public static final int read_indicator_medkit=0x7f0801fd;
  public static final int read_indicator_note=0x7f0801fe;
  public static final int read_indicator_xray=0x7f0801ff;
  /**
   * Adjacent IDs here differ in kind. The syringe entries 0x0203, 0x0205 and 0x0206 are blank
   * fields, while syringe_emblem at 0x0204 is a constant. So syringe_emblem can be a case label in
   * a switch over drawable IDs, but syringe cannot.
   */
  public static final int signal_with_slash=0x7f080201;
  public static final int status_test_result;
  public static final int syringe;
  public static final int syringe_emblem=0x7f080204;
  public static final int syringe_emblem_yield;
  public static final int syringe_yield;
  public static final int test_custom_background=0x7f080207;
  public static final int thumbnail_covidcredentials=0x7f080208;
  public static final int thumbnail_shareeverywhere=0x7f080209;
  public static final int thumbnail_videovisit=0x7f08020a;
  public static final int tooltip_frame_dark=0x7f08020b;
  public static final int tooltip_frame_light=0x7f08020c;
  public static final int unread_indicator_beaker=0x7f08020d;
  public static final int unread_indicator_document=0x7f08020e;
  /**
   * Among the fields with the read_indicator_ and unread_indicator_ prefixes, dot is the only one
   * with an unread_ form and no read_ form. Code that builds the read_ counterpart of each unread_
   * field by name has no match for this one.
   */
  public static final int unread_indicator_dot=0x7f08020f;
  public static final int unread_indicator_envelope=0x7f080210;
  public static final int unread_indicator_medkit=0x7f080211;
  public static final int unread_indicator_note=0x7f080212;
  public static final int unread_indicator_xray=0x7f080213;
  public static final int video_icon=0x7f080214;
  public static final int warning_banner_icon;
  /**
   * The entry jumps from 0x0215 (warning_banner_icon) to 0x0217 here. This is another gap in the
   * sequence.
   */
  public static final int wp_abnormal=0x7f080217;
  public static final int wp_allergies_icon=0x7f080220;
  public static final int wp_banner_background_default=0x7f08022e;
  public static final int wp_brokenlink_badge=0x7f080230;
  public static final int wp_button_flat_disabled=0x7f080233;
  public static final int wp_calendar=0x7f080236;
  public static final int wp_checkmark=0x7f080249;
  public static final int wp_circle_with_question_mark=0x7f08024b;
  public static final int wp_core_circle_background=0x7f080250;
  public static final int wp_data_loading_error=0x7f080251;
  public static final int wp_dot_indicator_empty=0x7f080253;
  public static final int wp_dot_indicator_full=0x7f080255;
  public static final int wp_download_generic=0x7f080257;
  public static final int wp_envelope_filled=0x7f08025d;
  public static final int wp_external_data=0x7f08025e;
  public static final int wp_external_data_badge=0x7f08025f;
  public static final int wp_external_data_error=0x7f080260;
  public static final int wp_external_h2g_organization=0x7f080261;
  public static final int wp_eye_crossed_out=0x7f080263;
  public static final int wp_h2g_error=0x7f08028d;
  public static final int wp_health_issues_icon=0x7f08028f;
  public static final int wp_ic_chevron_end=0x7f080293;
  public static final int wp_icon_action_save=0x7f0802a4;
  public static final int wp_icon_call=0x7f0802b1;
  public static final int wp_icon_cancel=0x7f0802b3;
  public static final int wp_icon_check_in_online=0x7f0802b7;
  public static final int wp_icon_circle_check;
  public static final int wp_icon_circle_check_outline;
  public static final int wp_icon_confirm=0x7f0802be;
  public static final int wp_icon_info=0x7f0802d1;
  public static final int wp_icon_more_info=0x7f0802da;
  public static final int wp_icon_questionnaire=0x7f0802e9;
  public static final int wp_icon_share=0x7f0802ed;
  public static final int wp_immunizations_icon=0x7f0802fe;
  public static final int wp_information_circle_outline=0x7f080303;
  public static final int wp_magnifying_glass=0x7f08030c;
  public static final int wp_medications_icon=0x7f08030e;
  public static final int wp_notification_background=0x7f080321;
  public static final int wp_onboarding_circle=0x7f08034e;
  public static final int wp_pdf_page_number_background=0x7f080356;
  public static final int wp_progress_bar=0x7f08035c;
  public static final int wp_pulsing_heard_fg=0x7f08035f;
  public static final int wp_pulsing_heart_bg=0x7f080360;
  public static final int wp_refresh_icon=0x7f080363;
  public static final int wp_share_everywhere_logo=0x7f080370;
  public static final int wp_tutorial_back=0x7f080386;
  public static final int wp_tutorial_forward=0x7f080387;
  public static final int wp_tutorial_page_indicator=0x7f080388;
  public static final int wp_tutorial_page_indicator_default=0x7f080389;
  public static final int wp_tutorial_page_indicator_selected=0x7f08038a;
  /**
   * This is the last and highest ID in the class, 0x7f080399. Its entry index is 0x0399, which is
   * 921, so entries run from 11 up to 921 with gaps between.
   */
  public static final int yield_yellow=0x7f080399;

  // Assigned at class initialization, so these are not compile-time constants.
  static {
    // Java requires each blank final above to be assigned exactly once, and here in this static
    // block. Leaving one out or assigning one twice stops compilation. The values follow the same
    // ascending order as their declarations. For example, beaker_emblem gets 0x7f080069, which
    // sits between avd_show_password (0x…68) and beakerwithcritical_emblem (0x…6a).
    beaker_emblem=0x7f080069;
    beakerwithcritical_emblem=0x7f08006a;
    bordered_banner=0x7f08006c;
    clipboard=0x7f0800a1;
    clipboard_with_check=0x7f0800a2;
    covid_barcode_border=0x7f0800bb;
    covid_prelogin_new_login=0x7f0800bc;
    covid_prelogin_old_login=0x7f0800bd;
    covid_selectable_card_border=0x7f0800bf;
    covid_status_white_circle_background=0x7f0800c0;
    curved_arrow=0x7f0800c1;
    exclamationcircle=0x7f0800d0;
    health_wallet=0x7f0800eb;
    information_circle_with_outline=0x7f080147;
    // qr_code gets entry 0x01f8, which is separate from demo_qr_code's 0x00c3. The two names refer
    // to different drawables even though both end in qr_code.
    qr_code=0x7f0801f8;
    status_test_result=0x7f080202;
    syringe=0x7f080203;
    syringe_emblem_yield=0x7f080205;
    syringe_yield=0x7f080206;
    warning_banner_icon=0x7f080215;
    wp_icon_circle_check=0x7f0802b9;
    // This assignment runs during class initialization. Initialization is triggered the first time
    // any blank field is read. Reading only the constant fields from another class does not
    // trigger it, because their values were copied in at compile time.
    wp_icon_circle_check_outline=0x7f0802ba;
  }

  /**
   * The private constructor, together with the final class, means no instance or subclass can
   * exist. All access goes through the static fields.
   */
  private R$drawable() {}
}

/*
 * Maps drawable names to fixed int identifiers that callers pass by name wherever the platform
 * expects a drawable resource id, in the style of an Android R.drawable table. Every field is a
 * public static final int. All but one hold a constant written inline. The one exception, the
 * hidden-medications icon, is left blank in its declaration and filled in by the static block, so
 * every read of it goes through this class at run time. There are no methods and no mutable state,
 * so there is no call order to keep.
 */
package com.brivitra.patientengagement.medications;

/**
 * Declared final with a private constructor, so it cannot be subclassed or instantiated and serves
 * only as a holder for static fields. The Javadoc above each field gives the same value in
 * decimal: for example 0x7f08000b is 0x7f080000 (2131230720) plus 11, which is 2131230731.
 * Declaration order follows the names alphabetically, and the values climb in the same order with
 * no repeats. The values also have gaps, such as 0x7f080059 followed by 0x7f08005c, so no code
 * should compute one id from another by offset. Every value shown shares the high part 0x7f08.
 */
public final class R$drawable {

  /**
   * 2131230731
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08000b;

  /**
   * 2131230732
   */
  public static final int abc_action_bar_item_background_material = 0x7f08000c;

  /**
   * 2131230733
   */
  public static final int abc_btn_borderless_material = 0x7f08000d;

  /**
   * 2131230734
   */
  public static final int abc_btn_check_material = 0x7f08000e;

  /**
   * 2131230735
   */
  public static final int abc_btn_check_material_anim = 0x7f08000f;

  /**
   * 2131230736
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080010;

  /**
   * 2131230737
   */
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080011;

  /**
   * 2131230738
   */
  public static final int abc_btn_colored_material = 0x7f080012;

  /**
   * 2131230739
   */
  public static final int abc_btn_default_mtrl_shape = 0x7f080013;

  /**
   * 2131230740
   */
  public static final int abc_btn_radio_material = 0x7f080014;

  /**
   * 2131230741
   */
  public static final int abc_btn_radio_material_anim = 0x7f080015;

  /**
   * 2131230742
   */
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080016;

  /**
   * 2131230743
   */
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080017;

  /**
   * 2131230744
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080018;

  /**
   * 2131230745
   */
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080019;

  /**
   * 2131230746
   */
  public static final int abc_cab_background_internal_bg = 0x7f08001a;

  /**
   * 2131230747
   */
  public static final int abc_cab_background_top_material = 0x7f08001b;

  /**
   * 2131230748
   */
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f08001c;

  /**
   * 2131230749
   */
  public static final int abc_control_background_material = 0x7f08001d;

  /**
   * 2131230750
   */
  public static final int abc_dialog_material_background = 0x7f08001e;

  /**
   * 2131230751
   */
  public static final int abc_edit_text_material = 0x7f08001f;

  /**
   * 2131230752
   */
  public static final int abc_ic_ab_back_material = 0x7f080020;

  /**
   * 2131230753
   */
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080021;

  /**
   * 2131230754
   */
  public static final int abc_ic_clear_material = 0x7f080022;

  /**
   * 2131230755
   */
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080023;

  /**
   * 2131230756
   */
  public static final int abc_ic_go_search_api_material = 0x7f080024;

  /**
   * 2131230757
   */
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080025;

  /**
   * 2131230758
   */
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080026;

  /**
   * 2131230759
   */
  public static final int abc_ic_menu_overflow_material = 0x7f080027;

  /**
   * 2131230760
   */
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080028;

  /**
   * 2131230761
   */
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080029;

  /**
   * 2131230762
   */
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08002a;

  /**
   * 2131230763
   */
  public static final int abc_ic_search_api_material = 0x7f08002b;

  /**
   * 2131230764
   */
  public static final int abc_ic_voice_search_api_material = 0x7f08002c;

  /**
   * 2131230765
   */
  public static final int abc_item_background_holo_dark = 0x7f08002d;

  /**
   * 2131230766
   */
  public static final int abc_item_background_holo_light = 0x7f08002e;

  /**
   * 2131230767
   */
  public static final int abc_list_divider_material = 0x7f08002f;

  /**
   * 2131230768
   */
  public static final int abc_list_divider_mtrl_alpha = 0x7f080030;

  /**
   * 2131230769
   */
  public static final int abc_list_focused_holo = 0x7f080031;

  /**
   * 2131230770
   */
  public static final int abc_list_longpressed_holo = 0x7f080032;

  /**
   * 2131230771
   */
  public static final int abc_list_pressed_holo_dark = 0x7f080033;

  /**
   * 2131230772
   */
  public static final int abc_list_pressed_holo_light = 0x7f080034;

  /**
   * 2131230773
   */
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080035;

  /**
   * 2131230774
   */
  public static final int abc_list_selector_background_transition_holo_light = 0x7f080036;

  /**
   * 2131230775
   */
  public static final int abc_list_selector_disabled_holo_dark = 0x7f080037;

  /**
   * 2131230776
   */
  public static final int abc_list_selector_disabled_holo_light = 0x7f080038;

  /**
   * 2131230777
   */
  public static final int abc_list_selector_holo_dark = 0x7f080039;

  /**
   * 2131230778
   */
  public static final int abc_list_selector_holo_light = 0x7f08003a;

  /**
   * 2131230779
   */
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003b;

  /**
   * 2131230780
   */
  public static final int abc_popup_background_mtrl_mult = 0x7f08003c;

  /**
   * 2131230781
   */
  public static final int abc_ratingbar_indicator_material = 0x7f08003d;

  /**
   * 2131230782
   */
  public static final int abc_ratingbar_material = 0x7f08003e;

  /**
   * 2131230783
   */
  public static final int abc_ratingbar_small_material = 0x7f08003f;

  /**
   * 2131230784
   */
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080040;

  /**
   * 2131230785
   */
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080041;

  /**
   * 2131230786
   */
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080042;

  /**
   * 2131230787
   */
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080043;

  /**
   * 2131230788
   */
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080044;

  /**
   * 2131230789
   */
  public static final int abc_seekbar_thumb_material = 0x7f080045;

  /**
   * 2131230790
   */
  public static final int abc_seekbar_tick_mark_material = 0x7f080046;

  /**
   * 2131230791
   */
  public static final int abc_seekbar_track_material = 0x7f080047;

  /**
   * 2131230792
   */
  public static final int abc_spinner_mtrl_am_alpha = 0x7f080048;

  /**
   * 2131230793
   */
  public static final int abc_spinner_textfield_background_material = 0x7f080049;

  /**
   * 2131230794
   */
  public static final int abc_star_black_48dp = 0x7f08004a;

  /**
   * 2131230795
   */
  public static final int abc_star_half_black_48dp = 0x7f08004b;

  /**
   * 2131230796
   */
  public static final int abc_switch_thumb_material = 0x7f08004c;

  /**
   * 2131230797
   */
  public static final int abc_switch_track_mtrl_alpha = 0x7f08004d;

  /**
   * 2131230798
   */
  public static final int abc_tab_indicator_material = 0x7f08004e;

  /**
   * 2131230799
   */
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004f;

  /**
   * 2131230800
   */
  public static final int abc_text_cursor_material = 0x7f080050;

  /**
   * 2131230801
   */
  public static final int abc_text_select_handle_left_mtrl = 0x7f080051;

  /**
   * 2131230802
   */
  public static final int abc_text_select_handle_middle_mtrl = 0x7f080052;

  /**
   * 2131230803
   */
  public static final int abc_text_select_handle_right_mtrl = 0x7f080053;

  /**
   * 2131230804
   */
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080054;

  /**
   * 2131230805
   */
  public static final int abc_textfield_default_mtrl_alpha = 0x7f080055;

  /**
   * 2131230806
   */
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080056;

  /**
   * 2131230807
   */
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080057;

  /**
   * 2131230808
   */
  public static final int abc_textfield_search_material = 0x7f080058;

  /**
   * 2131230809
   */
  public static final int abc_vector_test = 0x7f080059;

  /**
   * 2131230812
   */
  public static final int action_x = 0x7f08005c;

  /**
   * 2131230822
   */
  public static final int arrowrightsmall = 0x7f080066;

  /**
   * 2131230823
   */
  public static final int avd_hide_password = 0x7f080067;

  /**
   * 2131230824
   */
  public static final int avd_show_password = 0x7f080068;

  /**
   * 2131230828
   */
  public static final int bordered_banner = 0x7f08006c;

  /**
   * 2131230862
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f08008e;

  /**
   * 2131230863
   */
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08008f;

  /**
   * 2131230864
   */
  public static final int btn_checkbox_unchecked_mtrl = 0x7f080090;

  /**
   * 2131230865
   */
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080091;

  /**
   * 2131230867
   */
  public static final int btn_radio_off_mtrl = 0x7f080093;

  /**
   * 2131230868
   */
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080094;

  /**
   * 2131230869
   */
  public static final int btn_radio_on_mtrl = 0x7f080095;

  /**
   * 2131230870
   */
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080096;

  /**
   * 2131230878
   */
  public static final int chevrondown = 0x7f08009e;

  /**
   * 2131230884
   */
  public static final int common_full_open_on_phone = 0x7f0800a4;

  /**
   * 2131230885
   */
  public static final int common_google_signin_btn_icon_dark = 0x7f0800a5;

  /**
   * 2131230886
   */
  public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800a6;

  /**
   * 2131230887
   */
  public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800a7;

  /**
   * 2131230888
   */
  public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0800a8;

  /**
   * 2131230889
   */
  public static final int common_google_signin_btn_icon_disabled = 0x7f0800a9;

  /**
   * 2131230890
   */
  public static final int common_google_signin_btn_icon_light = 0x7f0800aa;

  /**
   * 2131230891
   */
  public static final int common_google_signin_btn_icon_light_focused = 0x7f0800ab;

  /**
   * 2131230892
   */
  public static final int common_google_signin_btn_icon_light_normal = 0x7f0800ac;

  /**
   * 2131230893
   */
  public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0800ad;

  /**
   * 2131230894
   */
  public static final int common_google_signin_btn_text_dark = 0x7f0800ae;

  /**
   * 2131230895
   */
  public static final int common_google_signin_btn_text_dark_focused = 0x7f0800af;

  /**
   * 2131230896
   */
  public static final int common_google_signin_btn_text_dark_normal = 0x7f0800b0;

  /**
   * 2131230897
   */
  public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0800b1;

  /**
   * 2131230898
   */
  public static final int common_google_signin_btn_text_disabled = 0x7f0800b2;

  /**
   * 2131230899
   */
  public static final int common_google_signin_btn_text_light = 0x7f0800b3;

  /**
   * 2131230900
   */
  public static final int common_google_signin_btn_text_light_focused = 0x7f0800b4;

  /**
   * 2131230901
   */
  public static final int common_google_signin_btn_text_light_normal = 0x7f0800b5;

  /**
   * 2131230902
   */
  public static final int common_google_signin_btn_text_light_normal_background = 0x7f0800b6;

  /**
   * 2131230910
   */
  public static final int covid_quick_access_icon = 0x7f0800be;

  /**
   * 2131230912
   */
  public static final int covid_status_white_circle_background = 0x7f0800c0;

  /**
   * 2131230916
   */
  public static final int design_fab_background = 0x7f0800c4;

  /**
   * 2131230917
   */
  public static final int design_ic_visibility = 0x7f0800c5;

  /**
   * 2131230918
   */
  public static final int design_ic_visibility_off = 0x7f0800c6;

  /**
   * 2131230919
   */
  public static final int design_password_eye = 0x7f0800c7;

  /**
   * 2131230920
   */
  public static final int design_snackbar_background = 0x7f0800c8;

  /**
   * 2131230938
   */
  public static final int fingerprint_dialog_error = 0x7f0800da;

  /**
   * 2131230939
   */
  public static final int fingerprint_dialog_fp_icon = 0x7f0800db;

  /**
   * 2131230950
   */
  public static final int googleg_disabled_color_18 = 0x7f0800e6;

  /**
   * 2131230951
   */
  public static final int googleg_standard_color_18 = 0x7f0800e7;

  /**
   * 2131231024
   */
  public static final int ic_arrow_down_24dp = 0x7f080130;

  /**
   * 2131231026
   */
  public static final int ic_clock_black_24dp = 0x7f080132;

  /**
   * 2131231028
   */
  public static final int ic_keyboard_black_24dp = 0x7f080134;

  /**
   * 2131231031
   */
  public static final int ic_mtrl_checked_circle = 0x7f080137;

  /**
   * 2131231032
   */
  public static final int ic_mtrl_chip_checked_black = 0x7f080138;

  /**
   * 2131231033
   */
  public static final int ic_mtrl_chip_checked_circle = 0x7f080139;

  /**
   * 2131231034
   */
  public static final int ic_mtrl_chip_close_circle = 0x7f08013a;

  /**
   * 2131231046
   */
  public static final int info_button = 0x7f080146;

  /**
   * 2131231047
   */
  public static final int information_circle_with_outline = 0x7f080147;

  /**
   * 2131231050
   */
  public static final int material_cursor_drawable = 0x7f08014a;

  /**
   * 2131231051
   */
  public static final int material_ic_calendar_black_24dp = 0x7f08014b;

  /**
   * 2131231052
   */
  public static final int material_ic_clear_black_24dp = 0x7f08014c;

  /**
   * 2131231053
   */
  public static final int material_ic_edit_black_24dp = 0x7f08014d;

  /**
   * 2131231054
   */
  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f08014e;

  /**
   * 2131231055
   */
  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f08014f;

  /**
   * 2131231056
   */
  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080150;

  /**
   * 2131231057
   */
  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080151;

  /**
   * 2131231058
   */
  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080152;

  /**
   * 2131231059
   */
  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080153;

  /**
   * 2131231141
   */
  public static final int mtrl_dialog_background = 0x7f0801a5;

  /**
   * 2131231142
   */
  public static final int mtrl_dropdown_arrow = 0x7f0801a6;

  /**
   * 2131231143
   */
  public static final int mtrl_ic_arrow_drop_down = 0x7f0801a7;

  /**
   * 2131231144
   */
  public static final int mtrl_ic_arrow_drop_up = 0x7f0801a8;

  /**
   * 2131231145
   */
  public static final int mtrl_ic_cancel = 0x7f0801a9;

  /**
   * 2131231146
   */
  public static final int mtrl_ic_error = 0x7f0801aa;

  /**
   * 2131231147
   */
  public static final int mtrl_navigation_bar_item_background = 0x7f0801ab;

  /**
   * 2131231148
   */
  public static final int mtrl_popupmenu_background = 0x7f0801ac;

  /**
   * 2131231149
   */
  public static final int mtrl_popupmenu_background_dark = 0x7f0801ad;

  /**
   * 2131231150
   */
  public static final int mtrl_tabs_default_indicator = 0x7f0801ae;

  /**
   * 2131231151
   */
  public static final int mychart_epiclogoblack = 0x7f0801af;

  /**
   * 2131231152
   */
  public static final int mychart_epiclogoblack_inline = 0x7f0801b0;

  /**
   * 2131231153
   */
  public static final int mychart_epiclogowhite = 0x7f0801b1;

  /**
   * 2131231155
   */
  public static final int nav_epiclogoblack = 0x7f0801b3;

  /**
   * 2131231156
   */
  public static final int nav_epiclogowhite = 0x7f0801b4;

  /**
   * 2131231157
   */
  public static final int navigation_empty_icon = 0x7f0801b5;

  /**
   * 2131231158
   */
  public static final int notification_action_background = 0x7f0801b6;

  /**
   * 2131231159
   */
  public static final int notification_bg = 0x7f0801b7;

  /**
   * 2131231160
   */
  public static final int notification_bg_low = 0x7f0801b8;

  /**
   * 2131231161
   */
  public static final int notification_bg_low_normal = 0x7f0801b9;

  /**
   * 2131231162
   */
  public static final int notification_bg_low_pressed = 0x7f0801ba;

  /**
   * 2131231163
   */
  public static final int notification_bg_normal = 0x7f0801bb;

  /**
   * 2131231164
   */
  public static final int notification_bg_normal_pressed = 0x7f0801bc;

  /**
   * 2131231165
   */
  public static final int notification_icon_background = 0x7f0801bd;

  /**
   * 2131231166
   */
  public static final int notification_template_icon_bg = 0x7f0801be;

  /**
   * 2131231167
   */
  public static final int notification_template_icon_low_bg = 0x7f0801bf;

  /**
   * 2131231168
   */
  public static final int notification_tile_bg = 0x7f0801c0;

  /**
   * 2131231169
   */
  public static final int notify_panel_notification_icon_bg = 0x7f0801c1;

  /**
   * 2131231181
   */
  public static final int preference_list_divider_material = 0x7f0801cd;

  /**
   * 2131231224
   */
  public static final int qr_code = 0x7f0801f8;

  /**
   * 2131231226
   */
  public static final int read_indicator_beaker = 0x7f0801fa;

  /**
   * 2131231227
   */
  public static final int read_indicator_document = 0x7f0801fb;

  /**
   * 2131231228
   */
  public static final int read_indicator_envelope = 0x7f0801fc;

  /**
   * 2131231229
   */
  public static final int read_indicator_medkit = 0x7f0801fd;

  /**
   * 2131231230
   */
  public static final int read_indicator_note = 0x7f0801fe;

  /**
   * 2131231231
   */
  public static final int read_indicator_xray = 0x7f0801ff;

  /**
   * 2131231239
   */
  public static final int test_custom_background = 0x7f080207;

  /**
   * 2131231240
   */
  public static final int thumbnail_covidcredentials = 0x7f080208;

  /**
   * 2131231241
   */
  public static final int thumbnail_shareeverywhere = 0x7f080209;

  /**
   * 2131231242
   */
  public static final int thumbnail_videovisit = 0x7f08020a;

  /**
   * 2131231243
   */
  public static final int tooltip_frame_dark = 0x7f08020b;

  /**
   * 2131231244
   */
  public static final int tooltip_frame_light = 0x7f08020c;

  /**
   * 2131231245
   */
  public static final int unread_indicator_beaker = 0x7f08020d;

  /**
   * 2131231246
   */
  public static final int unread_indicator_document = 0x7f08020e;

  /**
   * 2131231247
   */
  public static final int unread_indicator_dot = 0x7f08020f;

  /**
   * 2131231248
   */
  public static final int unread_indicator_envelope = 0x7f080210;

  /**
   * 2131231249
   */
  public static final int unread_indicator_medkit = 0x7f080211;

  /**
   * 2131231250
   */
  public static final int unread_indicator_note = 0x7f080212;

  /**
   * 2131231251
   */
  public static final int unread_indicator_xray = 0x7f080213;

  /**
   * 2131231252
   */
  public static final int video_icon = 0x7f080214;

  /**
   * 2131231253
   */
  public static final int warning_banner_icon = 0x7f080215;

  /**
   * 2131231255
   */
  public static final int wp_abnormal = 0x7f080217;

  /**
   * 2131231264
   */
  public static final int wp_allergies_icon = 0x7f080220;

  /**
   * 2131231278
   */
  public static final int wp_banner_background_default = 0x7f08022e;

  /**
   * 2131231280
   */
  public static final int wp_brokenlink_badge = 0x7f080230;

  /**
   * 2131231283
   */
  public static final int wp_button_flat_disabled = 0x7f080233;

  /**
   * 2131231286
   */
  public static final int wp_calendar = 0x7f080236;

  /**
   * 2131231305
   */
  public static final int wp_checkmark = 0x7f080249;

  /**
   * 2131231307
   */
  public static final int wp_circle_with_question_mark = 0x7f08024b;

  /**
   * 2131231312
   */
  public static final int wp_core_circle_background = 0x7f080250;

  /**
   * 2131231313
   */
  public static final int wp_data_loading_error = 0x7f080251;

  /**
   * 2131231315
   */
  public static final int wp_dot_indicator_empty = 0x7f080253;

  /**
   * 2131231317
   */
  public static final int wp_dot_indicator_full = 0x7f080255;

  /**
   * 2131231325
   */
  public static final int wp_envelope_filled = 0x7f08025d;

  /**
   * 2131231326
   */
  public static final int wp_external_data = 0x7f08025e;

  /**
   * 2131231327
   */
  public static final int wp_external_data_badge = 0x7f08025f;

  /**
   * 2131231328
   */
  public static final int wp_external_data_error = 0x7f080260;

  /**
   * 2131231329
   */
  public static final int wp_external_h2g_organization = 0x7f080261;

  /**
   * 2131231331
   */
  public static final int wp_eye_crossed_out = 0x7f080263;

  /**
   * 2131231373
   */
  public static final int wp_h2g_error = 0x7f08028d;

  /**
   * 2131231375
   */
  public static final int wp_health_issues_icon = 0x7f08028f;

  /**
   * 2131231379
   */
  public static final int wp_ic_chevron_end = 0x7f080293;

  /**
   * 2131231396
   */
  public static final int wp_icon_action_save = 0x7f0802a4;

  /**
   * 2131231409
   */
  public static final int wp_icon_call = 0x7f0802b1;

  /**
   * 2131231411
   */
  public static final int wp_icon_cancel = 0x7f0802b3;

  /**
   * 2131231415
   */
  public static final int wp_icon_check_in_online = 0x7f0802b7;

  /**
   * 2131231417
   */
  public static final int wp_icon_circle_check = 0x7f0802b9;

  /**
   * 2131231418
   */
  public static final int wp_icon_circle_check_outline = 0x7f0802ba;

  /**
   * 2131231422
   */
  public static final int wp_icon_confirm = 0x7f0802be;

  /**
   * 2131231441
   */
  public static final int wp_icon_info = 0x7f0802d1;

  /**
   * 2131231450
   */
  public static final int wp_icon_more_info = 0x7f0802da;

  /**
   * 2131231465
   */
  public static final int wp_icon_questionnaire = 0x7f0802e9;

  /**
   * 2131231469
   */
  public static final int wp_icon_share = 0x7f0802ed;

  /**
   * 2131231486
   */
  public static final int wp_immunizations_icon = 0x7f0802fe;

  /**
   * 2131231491
   */
  public static final int wp_information_circle_outline = 0x7f080303;

  /**
   * 2131231500
   */
  public static final int wp_magnifying_glass = 0x7f08030c;

  /**
   * 2131231501
   */
  public static final int wp_med_encounterspecific_hidden_medications_icon;

  /**
   * 2131231502
   */
  public static final int wp_medications_icon = 0x7f08030e;

  /**
   * 2131231521
   */
  public static final int wp_notification_background = 0x7f080321;

  /**
   * 2131231566
   */
  public static final int wp_onboarding_circle = 0x7f08034e;

  /**
   * 2131231574
   */
  public static final int wp_pdf_page_number_background = 0x7f080356;

  /**
   * 2131231580
   */
  public static final int wp_progress_bar = 0x7f08035c;

  /**
   * 2131231583
   */
  public static final int wp_pulsing_heard_fg = 0x7f08035f;

  /**
   * 2131231584
   */
  public static final int wp_pulsing_heart_bg = 0x7f080360;

  /**
   * 2131231587
   */
  public static final int wp_refresh_icon = 0x7f080363;

  /**
   * 2131231600
   */
  public static final int wp_share_everywhere_logo = 0x7f080370;

  /**
   * 2131231622
   */
  public static final int wp_tutorial_back = 0x7f080386;

  /**
   * 2131231623
   */
  public static final int wp_tutorial_forward = 0x7f080387;

  /**
   * 2131231624
   */
  public static final int wp_tutorial_page_indicator = 0x7f080388;

  /**
   * 2131231625
   */
  public static final int wp_tutorial_page_indicator_default = 0x7f080389;

  /**
   * 2131231626
   */
  public static final int wp_tutorial_page_indicator_selected = 0x7f08038a;

  /**
   * 2131231641
   */
  public static final int yield_yellow = 0x7f080399;

  // Assigned at class initialization, so it is not a compile-time constant
  static {
    // A blank static final must be assigned exactly once here, so removing this line fails
    // compilation and adding a second assignment does too. Because the field is not a constant
    // expression, other classes do not inline its value: each use loads the field and may trigger
    // initialization of this class. It also cannot serve as a switch case label or an annotation
    // element value, unlike its neighbours. The value 0x7f08030d is 2131231501, as in the field's
    // Javadoc. It sits between 0x7f08030c (wp_magnifying_glass) and 0x7f08030e
    // (wp_medications_icon), so the ascending order still holds.
    wp_med_encounterspecific_hidden_medications_icon = 0x7f08030d;
  }

  /**
   * Private and empty, so no instances exist, and the class holds no per-object state anywhere.
   * Any code that needs these ids reads the static fields directly, for example
   * R$drawable.wp_calendar, without constructing anything.
   */
  private R$drawable() {
  }
}

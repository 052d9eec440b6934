/*
 * Integer constants identify resource entries by their packed 32-bit IDs, so code can hand a
 * number to Android resource lookups instead of a name. Every value begins with 0x7f08: the top
 * byte 0x7f is the package and the next byte 0x08 is the type, which leaves the low 16 bits as the
 * entry index. Values rise in declaration order but skip indices, and the class holds nothing
 * besides these fields.
 */
package vellezo.sdk;

/**
 * Final, so it cannot be subclassed; every field is a compile-time constant that the Java compiler
 * copies into each class that reads it, so a changed value reaches those classes only when they
 * are recompiled.
 */
public final class ResourceIds {
  /**
   * Worked split: 0x7f080007 is package 0x7f, type 0x08 and entry 0x0007, so index 7; because the
   * top byte 0x7f is below 0x80, this value and every other one here is a positive int.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080007;
  public static final int abc_action_bar_item_background_material = 0x7f080008;
  public static final int abc_btn_borderless_material = 0x7f080009;
  public static final int abc_btn_check_material = 0x7f08000a;
  /**
   * The value skips from 0x7f08000a to 0x7f08000c, so neighbouring constants are not always one
   * apart; take each ID from its own field rather than adding an offset to another.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000c;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000d;
  public static final int abc_btn_colored_material = 0x7f08000e;
  public static final int abc_btn_default_mtrl_shape = 0x7f08000f;
  public static final int abc_btn_radio_material = 0x7f080010;
  /**
   * The radio group repeats the check group's pattern, a one-index skip between the base entry and
   * its _000 entry (0x10 to 0x12, as 0x0a to 0x0c above).
   */
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;
  public static final int abc_cab_background_internal_bg = 0x7f080016;
  public static final int abc_cab_background_top_material = 0x7f080017;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;
  public static final int abc_control_background_material = 0x7f080019;
  public static final int abc_dialog_material_background = 0x7f08001a;
  public static final int abc_edit_text_material = 0x7f08001b;
  public static final int abc_ic_ab_back_material = 0x7f08001c;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;
  public static final int abc_ic_clear_material = 0x7f08001e;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;
  public static final int abc_ic_go_search_api_material = 0x7f080020;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;
  public static final int abc_ic_menu_overflow_material = 0x7f080023;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;
  public static final int abc_ic_search_api_material = 0x7f080027;
  public static final int abc_ic_voice_search_api_material = 0x7f080028;
  public static final int abc_item_background_holo_dark = 0x7f080029;
  public static final int abc_item_background_holo_light = 0x7f08002a;
  public static final int abc_list_divider_material = 0x7f08002b;
  public static final int abc_list_divider_mtrl_alpha = 0x7f08002c;
  public static final int abc_list_focused_holo = 0x7f08002d;
  public static final int abc_list_longpressed_holo = 0x7f08002e;
  public static final int abc_list_pressed_holo_dark = 0x7f08002f;
  public static final int abc_list_pressed_holo_light = 0x7f080030;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080031;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f080032;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f080033;
  public static final int abc_list_selector_disabled_holo_light = 0x7f080034;
  public static final int abc_list_selector_holo_dark = 0x7f080035;
  public static final int abc_list_selector_holo_light = 0x7f080036;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080037;
  public static final int abc_popup_background_mtrl_mult = 0x7f080038;
  public static final int abc_ratingbar_indicator_material = 0x7f080039;
  public static final int abc_ratingbar_material = 0x7f08003a;
  public static final int abc_ratingbar_small_material = 0x7f08003b;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003c;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08003d;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08003e;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08003f;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080040;
  public static final int abc_seekbar_thumb_material = 0x7f080041;
  public static final int abc_seekbar_tick_mark_material = 0x7f080042;
  public static final int abc_seekbar_track_material = 0x7f080043;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f080044;
  public static final int abc_spinner_textfield_background_material = 0x7f080045;
  /**
   * The entry index jumps from 0x45 (69) to 0x48 (72) here, passing two indices that no field in
   * this class uses.
   */
  public static final int abc_switch_thumb_material = 0x7f080048;
  public static final int abc_switch_track_mtrl_alpha = 0x7f080049;
  public static final int abc_tab_indicator_material = 0x7f08004a;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004b;
  public static final int abc_text_cursor_material = 0x7f08004c;
  /**
   * Indices 0x4d to 0x4f (77 to 79) fall between this value and the cursor entry above, a gap of
   * three.
   */
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080050;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f080051;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080052;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080053;
  public static final int abc_textfield_search_material = 0x7f080054;
  public static final int abc_vector_test = 0x7f080055;
  /**
   * A Resources lookup with an ID absent from the app's built resource table throws
   * Resources.NotFoundException, so these numbers must match the table packaged with the app; this
   * one is index 0x5f, 95.
   */
  public static final int vellezo_ofw_default_base_button = 0x7f08005f;
  public static final int vellezo_ofw_default_base_button_disable = 0x7f080060;
  public static final int vellezo_ofw_default_base_button_enable = 0x7f080061;
  public static final int vellezo_tag_button = 0x7f080062;
  public static final int vellezo_tag_button_disable = 0x7f080063;
  public static final int vellezo_tag_button_enable = 0x7f080064;
  /**
   * Index 0x68 (104), four past the 0x64 of vellezo_tag_button_enable; the two avd constants sit
   * at 104 and 105.
   */
  public static final int avd_hide_password = 0x7f080068;
  public static final int avd_show_password = 0x7f080069;
  public static final int bottom_button = 0x7f080074;
  public static final int btn_back = 0x7f080079;
  public static final int btn_back_white = 0x7f08007a;
  /**
   * Jumps 14 indices, from 0x7a (122) on the line above to 0x88 (136).
   */
  public static final int btn_retry = 0x7f080088;
  public static final int btn_tagmore_close_x_40 = 0x7f080089;
  public static final int btn_tagmore_open_x_40 = 0x7f08008a;
  public static final int check_box = 0x7f08008e;
  public static final int circle = 0x7f08008f;
  public static final int circle_alpha = 0x7f080090;
  public static final int circle_frame = 0x7f080091;
  public static final int circle_shape = 0x7f080092;
  public static final int circular_progress_bar = 0x7f080094;
  /**
   * The three loading frames are consecutive, 0xa8 to 0xaa (168 to 170), yet code should still
   * name each field, since similar runs such as the check and radio groups above are not
   * contiguous.
   */
  public static final int default_loading_indicator_01 = 0x7f0800a8;
  public static final int default_loading_indicator_02 = 0x7f0800a9;
  public static final int default_loading_indicator_03 = 0x7f0800aa;
  public static final int design_fab_background = 0x7f0800ae;
  public static final int design_ic_visibility = 0x7f0800af;
  public static final int design_ic_visibility_off = 0x7f0800b0;
  public static final int design_password_eye = 0x7f0800b1;
  public static final int design_snackbar_background = 0x7f0800b2;
  /**
   * The largest jump in the class: from 0xb2 (178) on the line above to 0x10f (271), a step of 93.
   */
  public static final int ic_cash_yellow = 0x7f08010f;
  public static final int ic_change_coupon = 0x7f080110;
  public static final int ic_coupon_check = 0x7f080112;
  public static final int ic_dropdown = 0x7f080113;
  public static final int ic_empty_checkbox = 0x7f080114;
  public static final int ic_empty_checkbox_on = 0x7f080115;
  /**
   * As a constant expression, this field or any other here can be a case label in a switch
   * statement; equal values would clash there, and none occur because every value is strictly
   * greater than the one before it.
   */
  public static final int ic_home = 0x7f080116;
  public static final int ic_home_faq = 0x7f080117;
  public static final int ic_home_information = 0x7f080118;
  public static final int ic_home_next = 0x7f080119;
  public static final int ic_info = 0x7f08011a;
  public static final int ic_information = 0x7f08011b;
  public static final int ic_launcher_background = 0x7f08011d;
  /**
   * Index 0x11e (286); index 0x11c (284), between the information entry and the launcher
   * background, has no field here.
   */
  public static final int ic_launcher_foreground = 0x7f08011e;
  public static final int ic_mtrl_chip_checked_black = 0x7f080123;
  public static final int ic_mtrl_chip_checked_circle = 0x7f080124;
  public static final int ic_mtrl_chip_close_circle = 0x7f080125;
  public static final int ic_offerwall_new = 0x7f080126;
  public static final int ic_question = 0x7f080129;
  public static final int ico_info_arrow = 0x7f080142;
  public static final int ico_move_to_top = 0x7f080143;
  public static final int img_coupon_effect = 0x7f080162;
  public static final int img_coupon_selected = 0x7f080163;
  /**
   * Four loading frames occupy 0x169 to 0x16c (361 to 364) in name order, and the refresh entry
   * follows at 365.
   */
  public static final int img_offerwall_loading_01 = 0x7f080169;
  public static final int img_offerwall_loading_02 = 0x7f08016a;
  public static final int img_offerwall_loading_03 = 0x7f08016b;
  public static final int img_offerwall_loading_04 = 0x7f08016c;
  public static final int img_offerwall_refresh = 0x7f08016d;
  /**
   * Index 0x1a9 (425), 60 past the refresh entry's 365.
   */
  public static final int loading_indicator = 0x7f0801a9;
  public static final int mtrl_tabs_default_indicator = 0x7f0801cc;
  public static final int navigation_empty_icon = 0x7f0801ce;
  /**
   * Twelve notification constants, from here through notify_panel_notification_icon_bg, run
   * without a gap from 0x1cf to 0x1da (463 to 474).
   */
  public static final int notification_action_background = 0x7f0801cf;
  public static final int notification_bg = 0x7f0801d0;
  public static final int notification_bg_low = 0x7f0801d1;
  public static final int notification_bg_low_normal = 0x7f0801d2;
  public static final int notification_bg_low_pressed = 0x7f0801d3;
  public static final int notification_bg_normal = 0x7f0801d4;
  public static final int notification_bg_normal_pressed = 0x7f0801d5;
  public static final int notification_icon_background = 0x7f0801d6;
  public static final int notification_template_icon_bg = 0x7f0801d7;
  public static final int notification_template_icon_low_bg = 0x7f0801d8;
  public static final int notification_tile_bg = 0x7f0801d9;
  public static final int notify_panel_notification_icon_bg = 0x7f0801da;
  public static final int path = 0x7f0801db;
  public static final int product_detail = 0x7f0801fa;
  /**
   * From here the renew and rounded constants form one unbroken run of 18 indices, 0x203 to 0x214
   * (515 to 532).
   */
  public static final int renew_call_to_action_button = 0x7f080203;
  public static final int renew_call_to_action_button_disable = 0x7f080204;
  public static final int renew_call_to_action_button_enable = 0x7f080205;
  public static final int renew_desc_background = 0x7f080206;
  public static final int renew_ic_back = 0x7f080207;
  public static final int renew_ic_common_ico_select = 0x7f080208;
  public static final int renew_ic_common_ico_time = 0x7f080209;
  public static final int renew_ic_help_request = 0x7f08020a;
  public static final int renew_ic_kakaot_ofw_btn_top = 0x7f08020b;
  public static final int renew_ic_new_mark = 0x7f08020c;
  public static final int renew_ofw_btn_top = 0x7f08020d;
  public static final int renew_ofw_fixed_bottom_gradient = 0x7f08020e;
  public static final int rounded_button = 0x7f08020f;
  public static final int rounded_button_dark = 0x7f080210;
  public static final int rounded_input = 0x7f080211;
  public static final int rounded_input_full = 0x7f080212;
  public static final int rounded_right_button = 0x7f080213;
  public static final int rounded_view = 0x7f080214;
  public static final int selected_card = 0x7f080217;
  public static final int selected_rounded_view = 0x7f080218;
  /**
   * The four tag constants sit at 0x256 to 0x259 (598 to 601), 62 indices after
   * selected_rounded_view.
   */
  public static final int tag_base_button = 0x7f080256;
  public static final int tag_base_button_disable = 0x7f080257;
  public static final int tag_base_button_enable = 0x7f080258;
  public static final int tag_button_left = 0x7f080259;
  public static final int tooltip_frame_dark = 0x7f080262;
  /**
   * This is the last and largest value, index 0x263 (611); any constant added after it needs a
   * value of its own, since two equal IDs would make lookups return the same resource.
   */
  public static final int tooltip_frame_light = 0x7f080263;
}

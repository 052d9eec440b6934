/*
 * Holds integer constants, one per name, that the class comment calls layout view id values. Every
 * field is public static final and set from a literal, so the compiler copies each value into the
 * code that reads it; a changed value reaches a caller only after that caller is recompiled. The
 * class has no methods and no mutable state. Declaration order mostly follows numeric order but
 * not everywhere, so no constant should be inferred from a neighbour's position.
 */
package com.tms.sdk;

/** 레이아웃 view id 값 */
public final class ResourceIds
{
	/**
	 * action_bar through actions form one unbroken run: each value is exactly one more than the
	 * one before, from 2131361841 up to 2131361858.
	 */
	public static final int action_bar = 2131361841;

	public static final int action_bar_activity_content = 2131361842;

	public static final int action_bar_container = 2131361843;

	public static final int action_bar_root = 2131361844;

	public static final int action_bar_spinner = 2131361845;

	public static final int action_bar_subtitle = 2131361846;

	public static final int action_bar_title = 2131361847;

	public static final int action_container = 2131361848;

	public static final int action_context_bar = 2131361849;

	public static final int action_divider = 2131361850;

	public static final int action_image = 2131361851;

	public static final int action_menu_divider = 2131361852;

	public static final int action_menu_presenter = 2131361853;

	public static final int action_mode_bar = 2131361854;

	public static final int action_mode_bar_stub = 2131361855;

	public static final int action_mode_close_button = 2131361856;

	public static final int action_text = 2131361857;

	public static final int actions = 2131361858;

	/**
	 * The run breaks here: 2131361859 and 2131361860 are not used by any constant, and the next
	 * value is 2131361861.
	 */
	public static final int activity_chooser_view_content = 2131361861;

	public static final int add = 2131361863;

	/**
	 * From here the gaps widen and vary, e.g. alertTitle is 2131361867 and async is 2131361879, a
	 * step of 12.
	 */
	public static final int alertTitle = 2131361867;

	public static final int async = 2131361879;

	public static final int blocking = 2131361896;

	/**
	 * blocking and bottom are adjacent values, 2131361896 and 2131361897, while buttonPanel then
	 * jumps to 2131361930.
	 */
	public static final int bottom = 2131361897;

	public static final int buttonPanel = 2131361930;

	public static final int checkbox = 2131361947;

	public static final int chronometer = 2131361955;

	/**
	 * The dialog_ constants take one contiguous block, 2131362015 through 2131362025 with no gaps.
	 * They are declared before content, whose value 2131361971 is lower, so declaration order and
	 * numeric order differ from here on.
	 */
	public static final int dialog_button_left = 2131362015;

	public static final int dialog_button_right = 2131362016;

	public static final int dialog_imageView = 2131362017;

	public static final int dialog_linearlayout_dialogContainer = 2131362018;

	public static final int dialog_linearlayout_dialogSubContainer = 2131362019;

	public static final int dialog_progressBar = 2131362020;

	public static final int dialog_relativelayout_mediaContainer = 2131362021;

	public static final int dialog_relativelayout_viewContainer = 2131362022;

	public static final int dialog_textview_content = 2131362023;

	public static final int dialog_textview_title = 2131362024;

	public static final int dialog_webView = 2131362025;

	/**
	 * Numbering falls back below the dialog_ block at this point: content is 2131361971, and the
	 * values keep rising until edit_query (2131362048) passes the block's end.
	 */
	public static final int content = 2131361971;

	public static final int contentPanel = 2131361974;

	public static final int custom = 2131361984;

	public static final int customPanel = 2131361985;

	public static final int decor_content_parent = 2131361995;

	public static final int default_activity_button = 2131361996;

	/**
	 * edit_query (2131362048) and end (2131362056) are the first values after the dialog_ block
	 * ends at 2131362025.
	 */
	public static final int edit_query = 2131362048;

	public static final int end = 2131362056;

	public static final int expand_activities_button = 2131362117;

	public static final int expanded_menu = 2131362118;

	public static final int forever = 2131362158;

	public static final int group_divider = 2131362168;

	public static final int home = 2131362326;

	public static final int icon = 2131362330;

	public static final int icon_group = 2131362331;

	public static final int image = 2131362336;

	public static final int info = 2131362345;

	public static final int italic = 2131362362;

	public static final int left = 2131362396;

	/**
	 * line1 and line3 hold consecutive values, 2131362399 and 2131362400; the names are kept as
	 * they stand.
	 */
	public static final int line1 = 2131362399;

	public static final int line3 = 2131362400;

	public static final int listMode = 2131362404;

	public static final int list_item = 2131362405;

	public static final int message = 2131362440;

	public static final int multiply = 2131362474;

	public static final int none = 2131362494;

	public static final int normal = 2131362495;

	/**
	 * The notification_imageview_ constants run contiguously from 2131362497 to 2131362515, and
	 * the two notification_linearlayout_ constants continue the run at 2131362516 and 2131362517.
	 */
	public static final int notification_imageview_bigPicture_center = 2131362497;

	public static final int notification_imageview_bigPicture_centerCrop = 2131362498;

	public static final int notification_imageview_bigPicture_centerInside = 2131362499;

	public static final int notification_imageview_bigPicture_fitCenter = 2131362500;

	public static final int notification_imageview_bigPicture_fitEnd = 2131362501;

	public static final int notification_imageview_bigPicture_fitStart = 2131362502;

	public static final int notification_imageview_bigPicture_fitXy = 2131362503;

	public static final int notification_imageview_bigPicture_matrix = 2131362504;

	public static final int notification_imageview_expand = 2131362505;

	public static final int notification_imageview_fullImage = 2131362506;

	public static final int notification_imageview_largeIcon = 2131362507;

	public static final int notification_imageview_largeIconPlaceholder = 2131362508;

	public static final int notification_imageview_largeIconSmall = 2131362509;

	public static final int notification_imageview_next = 2131362510;

	public static final int notification_imageview_pause = 2131362511;

	public static final int notification_imageview_smallIcon = 2131362512;

	public static final int notification_imageview_smallIconPlaceholder = 2131362513;

	public static final int notification_imageview_thumbnail = 2131362514;

	public static final int notification_imageview_thumbnail_square = 2131362515;

	public static final int notification_linearlayout_container = 2131362516;

	public static final int notification_linearlayout_leftContainer = 2131362517;

	/**
	 * notification_background is 2131362496, one below the first notification_imageview_ value,
	 * even though it is declared after the linearlayout entries. This is the second place where
	 * declaration order is not numeric order.
	 */
	public static final int notification_background = 2131362496;

	/**
	 * notification_main_column through notification_textview_title resume directly after the
	 * linearlayout values, running unbroken from 2131362518 to 2131362531.
	 */
	public static final int notification_main_column = 2131362518;

	public static final int notification_main_column_container = 2131362519;

	public static final int notification_relativelayout_back = 2131362520;

	public static final int notification_relativelayout_center = 2131362521;

	public static final int notification_relativelayout_close = 2131362522;

	public static final int notification_relativelayout_container = 2131362523;

	public static final int notification_relativelayout_expandedImageContainer = 2131362524;

	public static final int notification_relativelayout_largeIcon = 2131362525;

	public static final int notification_relativelayout_pause = 2131362526;

	public static final int notification_textview_appName = 2131362527;

	public static final int notification_textview_description = 2131362528;

	public static final int notification_textview_dot = 2131362529;

	public static final int notification_textview_time = 2131362530;

	public static final int notification_textview_title = 2131362531;

	public static final int parentPanel = 2131362549;

	public static final int progress_circular = 2131362604;

	public static final int progress_horizontal = 2131362605;

	public static final int radio = 2131362614;

	public static final int right = 2131362623;

	public static final int right_icon = 2131362626;

	public static final int right_side = 2131362627;

	public static final int screen = 2131362643;

	/**
	 * scrollIndicatorDown, scrollIndicatorUp and scrollView are three consecutive values,
	 * 2131362645 to 2131362647.
	 */
	public static final int scrollIndicatorDown = 2131362645;

	public static final int scrollIndicatorUp = 2131362646;

	public static final int scrollView = 2131362647;

	/**
	 * The ten search_ constants occupy 2131362649 through 2131362658 without gaps.
	 */
	public static final int search_badge = 2131362649;

	public static final int search_bar = 2131362650;

	public static final int search_button = 2131362651;

	public static final int search_close_btn = 2131362652;

	public static final int search_edit_frame = 2131362653;

	public static final int search_go_btn = 2131362654;

	public static final int search_mag_icon = 2131362655;

	public static final int search_plate = 2131362656;

	public static final int search_src_text = 2131362657;

	public static final int search_voice_btn = 2131362658;

	public static final int select_dialog_listview = 2131362661;

	public static final int shortcut = 2131362669;

	public static final int spacer = 2131362682;

	public static final int split_action_bar = 2131362686;

	/**
	 * src_atop, src_in and src_over are consecutive, 2131362690 to 2131362692.
	 */
	public static final int src_atop = 2131362690;

	public static final int src_in = 2131362691;

	public static final int src_over = 2131362692;

	public static final int start = 2131362742;

	public static final int status_bar_latest_event_content = 2131362748;

	public static final int submenuarrow = 2131362753;

	public static final int submit_area = 2131362756;

	public static final int tabMode = 2131362765;

	/**
	 * The three tag_ constants are consecutive, 2131362778 to 2131362780.
	 */
	public static final int tag_transition_group = 2131362778;

	public static final int tag_unhandled_key_event_manager = 2131362779;

	public static final int tag_unhandled_key_listeners = 2131362780;

	public static final int text = 2131362793;

	public static final int text2 = 2131362795;

	public static final int textSpacerNoButtons = 2131362798;

	public static final int textSpacerNoTitle = 2131362799;

	public static final int time = 2131362822;

	public static final int title = 2131362824;

	public static final int titleDividerNoCustom = 2131362826;

	public static final int title_template = 2131362829;

	public static final int top = 2131362832;

	public static final int topPanel = 2131362833;

	public static final int uniform = 2131362850;

	public static final int up = 2131362852;

	/**
	 * wrap_content has the largest value, 2131362912, so the constants span 1071 values above
	 * action_bar's 2131361841. No two constants here share a value, so each value maps back to at
	 * most one name.
	 */
	public static final int wrap_content = 2131362912;
}

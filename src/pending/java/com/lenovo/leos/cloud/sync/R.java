package com.lenovo.leos.cloud.sync;

public final class R {

    public static final class styleable {
		public static final int[] ContactDragView = {
			0x7f01001a
		};
		public static final int ContactDragView_dragDirection = 0;
		public static final int[] FlowLayout = {
			0x7f01003a
		};
		public static final int FlowLayout_horizontalSpacing = 0;
		public static final int[] GridLayout = {
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
			0x7f010004, 0x7f010005, 0x7f010006
		};
		public static final int[] GridLayout_Layout = {
			0x010100f4, 0x010100f5, 0x010100f6, 0x010100f7,
			0x010100f8, 0x010100f9, 0x010100fa, 0x7f010007,
			0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
			0x7f01000c, 0x7f01000d
		};
		public static final int GridLayout_Layout_android_layout_margin = 2;
		public static final int GridLayout_Layout_android_layout_marginBottom = 6;
		public static final int GridLayout_Layout_android_layout_marginLeft = 3;
		public static final int GridLayout_Layout_android_layout_marginRight = 5;
		public static final int GridLayout_Layout_android_layout_marginTop = 4;
		public static final int GridLayout_Layout_android_layout_height = 1;
		public static final int GridLayout_Layout_android_layout_width = 0;
		public static final int GridLayout_Layout_layout_column = 10;
		public static final int GridLayout_Layout_layout_columnSpan = 11;
		public static final int GridLayout_Layout_layout_columnWeight = 12;
		public static final int GridLayout_Layout_layout_gravity = 13;
		public static final int GridLayout_Layout_layout_row = 7;
		public static final int GridLayout_Layout_layout_rowSpan = 8;
		public static final int GridLayout_Layout_layout_rowWeight = 9;
		public static final int GridLayout_alignmentMode = 4;
		public static final int GridLayout_columnCount = 2;
		public static final int GridLayout_columnOrderPreserved = 6;
		public static final int GridLayout_orientation = 0;
		public static final int GridLayout_rowCount = 1;
		public static final int GridLayout_rowOrderPreserved = 5;
		public static final int GridLayout_useDefaultMargins = 3;
		public static final int[] MainButton = {
			0x7f010022, 0x7f010023
		};
		public static final int MainButton_mb_desc = 1;
		public static final int MainButton_mb_title = 0;
		public static final int[] MainTopBar = {
			0x7f010024
		};
		public static final int MainTopBar_top_title = 0;
		public static final int[] MultiDirectionSlidingDrawer = {
			0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
			0x7f010014, 0x7f010015, 0x7f010016
		};
		public static final int MultiDirectionSlidingDrawer_allowSingleTap = 5;
		public static final int MultiDirectionSlidingDrawer_animateOnClick = 6;
		public static final int MultiDirectionSlidingDrawer_bottomOffset = 3;
		public static final int MultiDirectionSlidingDrawer_content = 2;
		public static final int MultiDirectionSlidingDrawer_direction = 0;
		public static final int MultiDirectionSlidingDrawer_handle = 1;
		public static final int MultiDirectionSlidingDrawer_topOffset = 4;
		public static final int[] RoundAngleImageView = {
			0x7f010020, 0x7f010021
		};
		public static final int RoundAngleImageView_roundHeight = 1;
		public static final int RoundAngleImageView_roundWidth = 0;
		public static final int[] RoundProgressBar = {
			0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e,
			0x7f01001f
		};
		public static final int RoundProgressBar_max = 3;
		public static final int RoundProgressBar_roundColor = 0;
		public static final int RoundProgressBar_roundProgressColor = 1;
		public static final int RoundProgressBar_roundProgressWidth = 2;
		public static final int RoundProgressBar_style = 4;
		public static final int[] SettingItem = {
			0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028,
			0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c,
			0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030,
			0x7f010031, 0x7f010032, 0x7f010033
		};
		public static final int SettingItem_background = 4;
		public static final int SettingItem_clickable = 3;
		public static final int SettingItem_drawableCheck = 5;
		public static final int SettingItem_drawableIcon = 6;
		public static final int SettingItem_minContentHeight = 14;
		public static final int SettingItem_showDivider = 1;
		public static final int SettingItem_showDividerTop = 2;
		public static final int SettingItem_showMore = 0;
		public static final int SettingItem_textContent = 7;
		public static final int SettingItem_textContentColor = 9;
		public static final int SettingItem_textContentSize = 8;
		public static final int SettingItem_textNote = 10;
		public static final int SettingItem_textNoteColor = 12;
		public static final int SettingItem_textNoteSize = 11;
		public static final int SettingItem_textTip = 13;
		public static final int[] Theme_Sync = {
			0x7f01000e, 0x7f01000f
		};
		public static final int Theme_Sync_listChoiceIndicatorMultiple = 0;
		public static final int Theme_Sync_listChoiceIndicatorSingle = 1;
		public static final int[] TitleBorderLayout = {
			0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037,
			0x7f010038, 0x7f010039
		};
		public static final int TitleBorderLayout_borderColor = 5;
		public static final int TitleBorderLayout_borderSize = 4;
		public static final int TitleBorderLayout_title = 0;
		public static final int TitleBorderLayout_titlePosition = 2;
		public static final int TitleBorderLayout_titleTextColor = 3;
		public static final int TitleBorderLayout_titleTextSize = 1;
		public static final int[] WheelView = {
			0x7f010017, 0x7f010018, 0x7f010019
		};
		public static final int WheelView_textColor = 2;
		public static final int WheelView_textSize = 1;
		public static final int WheelView_viewPadding = 0;
    }

    public static final class xml {
		public static final int mms_config = 0x7f050000;
    }

    public static final class style {
		public static final int com_lenovo_lsf_ui = 0x7f0b0002;
		public static final int com_lenovo_lsf_ui_no_title = 0x7f0b0003;
		public static final int com_lenovo_lsf_ui_no_title_transparent = 0x7f0b0004;
		public static final int com_lenovo_lsf_head_text = 0x7f0b0005;
		public static final int LenovoSDKDialog = 0x7f0b0006;
		public static final int login_autocomplete_drop = 0x7f0b0007;
		public static final int com_lenovo_lsf_ui_pslogin = 0x7f0b0001;
		public static final int com_lenovo_lsf_uititlebackground = 0x7f0b0000;
		public static final int com_lenovo_lsf_text = 0x7f0b0008;
		public static final int com_lenovo_lsf_text_white = 0x7f0b0009;
		public static final int com_lenovo_lsf_text_edit = 0x7f0b000b;
		public static final int com_lenovo_lsf_text_hint = 0x7f0b000a;
		public static final int com_lenovo_lsf_text_resend = 0x7f0b000c;
		public static final int com_lenovo_lsf_text_tip = 0x7f0b000d;
		public static final int com_lenovo_lsf_text_error = 0x7f0b000e;
		public static final int com_lenovo_lsf_edit = 0x7f0b000f;
		public static final int com_lenovo_lsf_button = 0x7f0b0010;
		public static final int com_lenovo_lsf_button_commit = 0x7f0b0011;
		public static final int com_lenovo_lsf_button_commit_blue = 0x7f0b0012;
		public static final int com_lenovo_lsf_button_send = 0x7f0b0013;
		public static final int com_lenovo_lsf_content = 0x7f0b0014;
		public static final int com_lenovo_lsf_content_left = 0x7f0b0020;
		public static final int com_lenovo_lsf_divider_content = 0x7f0b0017;
		public static final int com_lenovo_lsf_divider_title = 0x7f0b0016;
		public static final int com_lenovo_lsf_ui_dialog = 0x7f0b0015;
		public static final int com_lenovo_lsf_setting_item = 0x7f0b0019;
		public static final int com_lenovo_lsf_setting_item_feed = 0x7f0b001a;
		public static final int com_lenovo_lsf_setting_item_title = 0x7f0b001b;
		public static final int com_lenovo_lsf_setting_icon = 0x7f0b001c;
		public static final int com_lenovo_lsf_regist_editext_hint_style = 0x7f0b001d;
		public static final int com_lenovo_lsf_theme_dialog = 0x7f0b001e;
		public static final int com_lenovo_lsf_text_limit = 0x7f0b001f;
		public static final int CustomProgressDialog = 0x7f0b0018;
		public static final int AppBaseTheme = 0x7f0b0021;
		public static final int AppTheme = 0x7f0b0022;
		public static final int LeAppTheme = 0x7f0b0023;
		public static final int LeAppTransparentTheme = 0x7f0b0024;
		public static final int LeAppTranslucentTheme = 0x7f0b0025;
		public static final int ContactPathTheme = 0x7f0b0026;
		public static final int AppTheme_Dialog = 0x7f0b0027;
		public static final int LeAnimation_Activity = 0x7f0b0028;
		public static final int leAnim_Translucent = 0x7f0b0029;
		public static final int v4_checkbox_round = 0x7f0b002a;
		public static final int v4_checkbox_square = 0x7f0b002b;
		public static final int v4_radio = 0x7f0b002c;
		public static final int v4_btn_blue_no_weight = 0x7f0b002f;
		public static final int v4_btn_white = 0x7f0b002d;
		public static final int v4_btn_blue = 0x7f0b002e;
		public static final int v4_btn_gray_no_weight = 0x7f0b0030;
		public static final int v4_btn_gray = 0x7f0b0031;
		public static final int v4_item_btn_blue = 0x7f0b0032;
		public static final int v4_item_btn_gray = 0x7f0b0033;
		public static final int v4_item_btn_white = 0x7f0b0034;
		public static final int v4_btn_on_off = 0x7f0b0035;
		public static final int v4_Dialog = 0x7f0b0036;
		public static final int Animations = 0x7f0b004e;
		public static final int Animations_PopUpMenu = 0x7f0b004f;
		public static final int Animations_PopDownMenu = 0x7f0b0050;
		public static final int v4_SDCrad_muliti_text = 0x7f0b0051;
		public static final int v4_SDCrad_muliti_progress_text = 0x7f0b0052;
		public static final int v4_SDCrad_muliti_progress = 0x7f0b0053;
		public static final int v4_SDCrad_finish_text = 0x7f0b0054;
		public static final int v4_progress = 0x7f0b004d;
		public static final int v4_how_to_root_text = 0x7f0b0047;
		public static final int v4_how_to_root_bar = 0x7f0b0048;
		public static final int v4_how_to_root_line = 0x7f0b0049;
		public static final int v4_how_to_root_img = 0x7f0b004a;
		public static final int v4_how_to_root_dot = 0x7f0b004b;
		public static final int v4_yellow_text_bar = 0x7f0b004c;
		public static final int v4_list = 0x7f0b0044;
		public static final int v4_list_item_text_major = 0x7f0b003f;
		public static final int v4_list_item_text_minor = 0x7f0b0040;
		public static final int v4_list_item_text_major_green = 0x7f0b0041;
		public static final int v4_list_item_text_s = 0x7f0b0043;
		public static final int v4_setting_text_tips = 0x7f0b0042;
		public static final int v4_setting_item_title = 0x7f0b0039;
		public static final int v4_setting_item_title_yellow = 0x7f0b003a;
		public static final int v4_setting_text = 0x7f0b003b;
		public static final int v4_item_divider = 0x7f0b0038;
		public static final int v4_title_divider = 0x7f0b0037;
		public static final int v4_setting_text_privacy_title = 0x7f0b003c;
		public static final int v4_setting_text_title_pic = 0x7f0b003d;
		public static final int v4_setting_text_privacy_content = 0x7f0b003e;
		public static final int v4_setting_text_content = 0x7f0b0046;
		public static final int v4_setting_text_title = 0x7f0b0045;
    }

    public static final class string {
		public static final int com_lenovo_lsf_active = 0x7f0a017e;
		public static final int com_lenovo_lsf_active_account = 0x7f0a017f;
		public static final int com_lenovo_lsf_active_string_verifycode_sms = 0x7f0a0186;
		public static final int com_lenovo_lsf_about = 0x7f0a0050;
		public static final int com_lenovo_lsf_account_binding_description = 0x7f0a0047;
		public static final int com_lenovo_lsf_account_binding_error = 0x7f0a004c;
		public static final int com_lenovo_lsf_account_binding_exists_account_description = 0x7f0a0048;
		public static final int com_lenovo_lsf_account_binding_input_description = 0x7f0a0049;
		public static final int com_lenovo_lsf_account_binding_password = 0x7f0a00dc;
		public static final int com_lenovo_lsf_account_binding_progress_description = 0x7f0a004a;
		public static final int com_lenovo_lsf_account_binding_welcome = 0x7f0a0046;
		public static final int com_lenovo_lsf_account_has_binding_antheor = 0x7f0a004d;
		public static final int com_lenovo_lsf_account_link_third_accout_timeout = 0x7f0a004b;
		public static final int com_lenovo_lsf_account_manager = 0x7f0a006c;
		public static final int com_lenovo_lsf_account_settings = 0x7f0a0042;
		public static final int about_copyright = 0x7f0a0269;
		public static final int about_download_le_factory = 0x7f0a0571;
		public static final int about_download_le_forum = 0x7f0a0572;
		public static final int account_manager = 0x7f0a016a;
		public static final int account_setting = 0x7f0a0264;
		public static final int action_backup = 0x7f0a026a;
		public static final int action_operate = 0x7f0a026b;
		public static final int action_restore = 0x7f0a026c;
		public static final int after_call_check_merge_contact_tips = 0x7f0a056c;
		public static final int all_album_has_backuped = 0x7f0a026d;
		public static final int allow_background_data_text = 0x7f0a058e;
		public static final int already_backup = 0x7f0a026e;
		public static final int already_resotre = 0x7f0a026f;
		public static final int app_and_data = 0x7f0a0271;
		public static final int app_and_data_not_updatable_message = 0x7f0a0270;
		public static final int app_backup_cancel_tip_middle_text = 0x7f0a0272;
		public static final int app_backup_desc = 0x7f0a0273;
		public static final int app_backup_diskfull_msg = 0x7f0a0274;
		public static final int app_backup_title = 0x7f0a0275;
		public static final int app_cancel_tip_end_text = 0x7f0a0276;
		public static final int app_continue_backup_title = 0x7f0a0636;
		public static final int app_continue_restore_title = 0x7f0a0637;
		public static final int app_count = 0x7f0a0278;
		public static final int app_count_selected = 0x7f0a0277;
		public static final int app_data_continue_backup_title = 0x7f0a0638;
		public static final int app_data_continue_restore_title = 0x7f0a0639;
		public static final int app_data_size_text = 0x7f0a0279;
		public static final int app_data_tip = 0x7f0a0553;
		public static final int app_data_wait = 0x7f0a057c;
		public static final int app_install = 0x7f0a027a;
		public static final int app_install_delete = 0x7f0a0544;
		public static final int app_install_deleting = 0x7f0a0545;
		public static final int app_install_title = 0x7f0a0543;
		public static final int app_installed = 0x7f0a0550;
		public static final int app_installed_apk_invalid_fail = 0x7f0a027b;
		public static final int app_installed_fail = 0x7f0a027c;
		public static final int app_installed_insufficient_storage_fail = 0x7f0a027d;
		public static final int app_installed_success = 0x7f0a027e;
		public static final int app_installing = 0x7f0a027f;
		public static final int app_is_installing = 0x7f0a063a;
		public static final int app_last_backup_time = 0x7f0a0280;
		public static final int app_list_bar_already_backup = 0x7f0a0585;
		public static final int app_list_bar_already_restore = 0x7f0a0586;
		public static final int app_list_bar_backup = 0x7f0a0584;
		public static final int app_list_bar_not_compatible = 0x7f0a0583;
		public static final int app_list_bar_restore = 0x7f0a0582;
		public static final int app_list_item_bar1 = 0x7f0a063b;
		public static final int app_list_item_bar2 = 0x7f0a063c;
		public static final int app_manage_desc = 0x7f0a0281;
		public static final int app_manage_title = 0x7f0a0282;
		public static final int app_meta_info = 0x7f0a0283;
		public static final int app_name = 0x7f0a01c0;
		public static final int app_none_space = 0x7f0a0284;
		public static final int app_not_have_installed_message = 0x7f0a0285;
		public static final int app_not_unbackup_data_message = 0x7f0a0286;
		public static final int app_not_unbackup_message = 0x7f0a0287;
		public static final int app_not_updatable_message = 0x7f0a0288;
		public static final int app_open = 0x7f0a0289;
		public static final int app_recommend_duplicated = 0x7f0a028a;
		public static final int app_recommend_size = 0x7f0a028b;
		public static final int app_recommend_version = 0x7f0a028c;
		public static final int app_restore_cancel_tip_middle_text = 0x7f0a028d;
		public static final int app_restore_desc = 0x7f0a028e;
		public static final int app_restore_diskfull_msg = 0x7f0a028f;
		public static final int app_restore_original_version = 0x7f0a0290;
		public static final int app_restore_title = 0x7f0a0291;
		public static final int app_root1 = 0x7f0a0292;
		public static final int app_root2 = 0x7f0a0293;
		public static final int app_root3 = 0x7f0a0294;
		public static final int app_runMode = 0x7f0a0295;
		public static final int app_selected = 0x7f0a0296;
		public static final int app_space_low_10m = 0x7f0a054e;
		public static final int app_text = 0x7f0a0297;
		public static final int app_title = 0x7f0a0298;
		public static final int app_top_bar_install = 0x7f0a0299;
		public static final int appdata_backup_desc = 0x7f0a029a;
		public static final int appdata_backup_title = 0x7f0a029b;
		public static final int appdata_manage_desc = 0x7f0a029c;
		public static final int appdata_manage_title = 0x7f0a029d;
		public static final int appdata_restore_desc = 0x7f0a029e;
		public static final int appdata_restore_title = 0x7f0a029f;
		public static final int appdata_title = 0x7f0a02a0;
		public static final int at_least_select_two = 0x7f0a02a1;
		public static final int authorization_failure = 0x7f0a02a2;
		public static final int auto_merge_tip = 0x7f0a02a3;
		public static final int auto_update_failed_description = 0x7f0a02a4;
		public static final int auto_update_failed_ticker = 0x7f0a02a5;
		public static final int background_run = 0x7f0a02a6;
		public static final int backup_app_button_text = 0x7f0a02a7;
		public static final int backup_calendar = 0x7f0a0633;
		public static final int backup_contact_too_fast_tip = 0x7f0a0573;
		public static final int backup_dialog_fail_title = 0x7f0a02a8;
		public static final int backup_dialog_succsee_title = 0x7f0a02a9;
		public static final int backup_failed_info_in_sdcard = 0x7f0a02aa;
		public static final int backup_first = 0x7f0a063d;
		public static final int backup_import_sim_desc = 0x7f0a063e;
		public static final int backup_import_sim_tips = 0x7f0a063f;
		public static final int backup_import_sim_tips_no = 0x7f0a0640;
		public static final int backup_import_sim_tips_yes = 0x7f0a0641;
		public static final int backup_info_in_sdcard = 0x7f0a02ab;
		public static final int backup_photo = 0x7f0a02ac;
		public static final int backup_sdcard = 0x7f0a02ae;
		public static final int backup_sdcard_warning = 0x7f0a02ad;
		public static final int backup_sms = 0x7f0a02af;
		public static final int backup_start = 0x7f0a02b0;
		public static final int backup_success = 0x7f0a02b1;
		public static final int backup_time = 0x7f0a02b2;
		public static final int backup_tip_app = 0x7f0a0562;
		public static final int backup_tip_contact = 0x7f0a055f;
		public static final int backup_tip_onekey = 0x7f0a055d;
		public static final int backup_tip_photo = 0x7f0a0561;
		public static final int backup_tip_sms = 0x7f0a0560;
		public static final int backup_tip_title = 0x7f0a055e;
		public static final int backup_to_sd_success = 0x7f0a02b3;
		public static final int batch_combine = 0x7f0a02b4;
		public static final int batch_deleted_fail = 0x7f0a02b7;
		public static final int batch_deleted_fail_again = 0x7f0a057b;
		public static final int batch_deleted_fail_authority = 0x7f0a0642;
		public static final int batch_deleted_fail_network = 0x7f0a02b5;
		public static final int batch_deleted_fail_unknow = 0x7f0a02b6;
		public static final int batch_deleted_success = 0x7f0a02b8;
		public static final int bw_bottom_btn_txt_loginout = 0x7f0a02b9;
		public static final int bw_bottom_txt_next = 0x7f0a02ba;
		public static final int bw_item_cloud_photo_explain = 0x7f0a0643;
		public static final int bw_item_txt_on_cloud_photo = 0x7f0a0644;
		public static final int bw_item_txt_photo = 0x7f0a0645;
		public static final int bw_item_txt_wlan_only = 0x7f0a0646;
		public static final int bw_item_txt_wlan_only_explain = 0x7f0a0647;
		public static final int bw_syc_data = 0x7f0a02bb;
		public static final int bw_title_txt = 0x7f0a02bc;
		public static final int calendar_text = 0x7f0a02bd;
		public static final int calendar_title = 0x7f0a02be;
		public static final int calllog_backup_desc = 0x7f0a02bf;
		public static final int calllog_backup_title = 0x7f0a02c0;
		public static final int calllog_manage_desc = 0x7f0a02c1;
		public static final int calllog_manage_title = 0x7f0a02c2;
		public static final int calllog_no_backup_increment = 0x7f0a0576;
		public static final int calllog_no_recovery_increment = 0x7f0a0577;
		public static final int calllog_restore_desc = 0x7f0a02c3;
		public static final int calllog_restore_title = 0x7f0a02c4;
		public static final int calllog_text = 0x7f0a02c5;
		public static final int calllog_title = 0x7f0a02c6;
		public static final int cancel = 0x7f0a02c8;
		public static final int cancel_dialog_text = 0x7f0a02c7;
		public static final int changed_in_phone1 = 0x7f0a02c9;
		public static final int clear_and_try_again = 0x7f0a02ca;
		public static final int clear_contact = 0x7f0a02cb;
		public static final int click_sync_cancle_watting_tips = 0x7f0a02cc;
		public static final int cloud_onekey_item_error = 0x7f0a02cd;
		public static final int cloud_photo_isloading = 0x7f0a02ce;
		public static final int cloud_pictrue = 0x7f0a02d1;
		public static final int cloud_pictrue_continue_backup = 0x7f0a02cf;
		public static final int cloud_pictrue_continue_restore = 0x7f0a02d0;
		public static final int cloud_space_not_enough = 0x7f0a02d3;
		public static final int cloud_space_not_enough_tip = 0x7f0a02d2;
		public static final int SUS_MSG_NOTFOUND = 0x7f0a0683;
		public static final int SUS_MSG_LATESTVERSION = 0x7f0a0682;
		public static final int SUS_MSG_FAIL_NOWLANCONNECTED = 0x7f0a0681;
		public static final int SUS_MSG_FAIL_NETWORKUNAVAILABLE = 0x7f0a0684;
		public static final int SUS_MSG_DOWNLOADCOMPLETE = 0x7f0a0686;
		public static final int SUS_MSG_WARNING_PENDING = 0x7f0a0685;
		public static final int SUS_MSG_UPDATE_EXCEPTION = 0x7f0a0687;
		public static final int SUS_SETTINGS_NEVERPROMPT = 0x7f0a0688;
		public static final int SUS_SETTINGS_NEWVERPROMPT = 0x7f0a0689;
		public static final int SUS_VERSIONUPDATE = 0x7f0a068b;
		public static final int SUS_MSG_INSUFFICIENTSTORAGESPACE = 0x7f0a068a;
		public static final int SUS_UPDATEDESC = 0x7f0a068c;
		public static final int SUS_UPDATEVERPROMPT_VERNAME = 0x7f0a068d;
		public static final int SUS_UPDATEVERPROMPT_VERSIZE = 0x7f0a068e;
		public static final int SUS_UPDATESIZEPROMPT_WLAN = 0x7f0a068f;
		public static final int SUS_UPDATE = 0x7f0a0690;
		public static final int SUS_CANCEL = 0x7f0a0691;
		public static final int SUS_CANCELBUTTON = 0x7f0a0693;
		public static final int SUS_DOWNLOAD_TITLE = 0x7f0a0692;
		public static final int SUS_NOTIFICATION_TITLE = 0x7f0a0694;
		public static final int SUS_NOTIFICATION_UPDATINGPROMPT = 0x7f0a0695;
		public static final int SUS_NOTIFICATION_TIMEOUTPROMPT = 0x7f0a0696;
		public static final int SUS_NOTIFICATION_HIDE_BUTTONTEXT = 0x7f0a0697;
		public static final int SUS_NOTIFICATION_ABORTUPDATE_BUTTONTEXT = 0x7f0a0698;
		public static final int SUS_NOTIFICATION_AUTOHIDPROMPTINFO_1 = 0x7f0a0699;
		public static final int SUS_NOTIFICATION_AUTOHIDPROMPTINFO_2 = 0x7f0a069a;
		public static final int SUS_NOTIFICATION_INSTALLAPK_TITLE = 0x7f0a069b;
		public static final int SUS_NOTIFICATION_INSTALLAPK = 0x7f0a069c;
    }

}

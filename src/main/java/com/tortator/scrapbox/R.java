package com.tortator.scrapbox;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f030004;
        public static int window_background = 0x7f030009;
        public static int window_background_night = 0x7f03000a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_launcher_monochrome = 0x7f050007;
        public static int ic_notification = 0x7f050008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int about_privacy_1 = 0x7f0a0000;
        public static int about_privacy_2 = 0x7f0a0001;
        public static int about_privacy_3 = 0x7f0a0002;
        public static int about_privacy_4 = 0x7f0a0003;
        public static int about_privacy_5 = 0x7f0a0004;
        public static int action_add = 0x7f0a0005;
        public static int action_cancel = 0x7f0a0006;
        public static int action_change_folder = 0x7f0a0007;
        public static int action_change_time = 0x7f0a0008;
        public static int action_choose_folder = 0x7f0a0009;
        public static int action_clear_count = 0x7f0a000a;
        public static int action_continue = 0x7f0a000b;
        public static int action_copy = 0x7f0a000c;
        public static int action_copy_all = 0x7f0a000d;
        public static int action_delete = 0x7f0a000e;
        public static int action_delete_note = 0x7f0a000f;
        public static int action_export_all = 0x7f0a0010;
        public static int action_hide = 0x7f0a0011;
        public static int action_keep = 0x7f0a0012;
        public static int action_move = 0x7f0a0013;
        public static int action_open_link = 0x7f0a0014;
        public static int action_rename = 0x7f0a0015;
        public static int action_rename_short = 0x7f0a0016;
        public static int action_reset_default = 0x7f0a0017;
        public static int action_restore = 0x7f0a0018;
        public static int action_restore_all = 0x7f0a0019;
        public static int action_retry = 0x7f0a001a;
        public static int action_retry_route = 0x7f0a001b;
        public static int action_save = 0x7f0a001c;
        public static int action_share_all = 0x7f0a001d;
        public static int action_show = 0x7f0a001e;
        public static int action_test_connection = 0x7f0a001f;
        public static int action_transfer_now = 0x7f0a0020;
        public static int action_undo = 0x7f0a0021;
        public static int action_view = 0x7f0a0022;
        public static int ai_base_url_hint = 0x7f0a0023;
        public static int ai_config_incomplete_hint = 0x7f0a0024;
        public static int ai_summary = 0x7f0a0025;
        public static int ai_summary_all_notes = 0x7f0a0026;
        public static int ai_test_failed = 0x7f0a0027;
        public static int ai_test_matched = 0x7f0a0028;
        public static int ai_test_no_topic = 0x7f0a0029;
        public static int ai_test_sample_text = 0x7f0a002a;
        public static int ai_test_sample_topic_1 = 0x7f0a002b;
        public static int ai_test_sample_topic_2 = 0x7f0a002c;
        public static int ai_testing = 0x7f0a002d;
        public static int app_name = 0x7f0a002f;
        public static int archive_count = 0x7f0a0030;
        public static int archive_oldest_expires = 0x7f0a0031;
        public static int archive_retention_hint = 0x7f0a0032;
        public static int archive_summaries_hint = 0x7f0a0033;
        public static int content_desc_back = 0x7f0a003d;
        public static int content_desc_more = 0x7f0a003e;
        public static int content_desc_search = 0x7f0a003f;
        public static int content_desc_settings = 0x7f0a0040;
        public static int dialog_clear_message = 0x7f0a0043;
        public static int dialog_copy_all_and_clear = 0x7f0a0044;
        public static int dialog_delete_note_message = 0x7f0a0045;
        public static int dialog_delete_note_title = 0x7f0a0046;
        public static int dialog_delete_topic_message = 0x7f0a0047;
        public static int dialog_delete_topic_title = 0x7f0a0048;
        public static int dialog_move_to = 0x7f0a0049;
        public static int dialog_pasted_title = 0x7f0a004a;
        public static int dialog_pre_export_message = 0x7f0a004b;
        public static int dialog_rename_note_title = 0x7f0a004c;
        public static int dialog_rename_topic_title = 0x7f0a004d;
        public static int dialog_restore_message = 0x7f0a004e;
        public static int dialog_restore_title = 0x7f0a004f;
        public static int dialog_share_all_and_clear = 0x7f0a0050;
        public static int entry_count = 0x7f0a0052;
        public static int error_generic = 0x7f0a0053;
        public static int export_all_desc = 0x7f0a0054;
        public static int export_share_title = 0x7f0a0055;
        public static int home_starred = 0x7f0a0056;
        public static int label_default_note_name = 0x7f0a0059;
        public static int label_model = 0x7f0a005a;
        public static int label_name = 0x7f0a005b;
        public static int label_new_topic = 0x7f0a005c;
        public static int label_note_name = 0x7f0a005d;
        public static int label_summary_prompt = 0x7f0a005e;
        public static int link_open_message = 0x7f0a005f;
        public static int link_open_title = 0x7f0a0060;
        public static int list_empty = 0x7f0a0061;
        public static int note_empty = 0x7f0a009d;
        public static int obsidian_clear_off = 0x7f0a009e;
        public static int obsidian_clear_on = 0x7f0a009f;
        public static int obsidian_daily_at = 0x7f0a00a0;
        public static int obsidian_folder_invalid = 0x7f0a00a1;
        public static int obsidian_folder_none = 0x7f0a00a2;
        public static int obsidian_last_run = 0x7f0a00a3;
        public static int obsidian_last_run_with_message = 0x7f0a00a4;
        public static int obsidian_last_success = 0x7f0a00a5;
        public static int obsidian_never = 0x7f0a00a6;
        public static int obsidian_rules = 0x7f0a00a7;
        public static int obsidian_schedule_desc = 0x7f0a00a8;
        public static int obsidian_target_folder = 0x7f0a00a9;
        public static int obsidian_transfer_failed = 0x7f0a00aa;
        public static int obsidian_transferring = 0x7f0a00ab;
        public static int placeholder_model = 0x7f0a00ac;
        public static int retention_days = 0x7f0a00af;
        public static int retention_never = 0x7f0a00b0;
        public static int review_action_prev = 0x7f0a00b1;
        public static int review_action_skip = 0x7f0a00b2;
        public static int review_action_star = 0x7f0a00b3;
        public static int review_action_unstar = 0x7f0a00b4;
        public static int review_again = 0x7f0a00b5;
        public static int review_collapse = 0x7f0a00b6;
        public static int review_deleted = 0x7f0a00b7;
        public static int review_empty = 0x7f0a00b8;
        public static int review_remaining = 0x7f0a00b9;
        public static int review_round_done = 0x7f0a00ba;
        public static int review_starred = 0x7f0a00bb;
        public static int review_unstarred = 0x7f0a00bc;
        public static int route_failed = 0x7f0a00bd;
        public static int route_pending = 0x7f0a00be;
        public static int route_routed = 0x7f0a00bf;
        public static int search_no_results = 0x7f0a00c0;
        public static int search_placeholder = 0x7f0a00c1;
        public static int section_ai_endpoint = 0x7f0a00c2;
        public static int section_ai_routing = 0x7f0a00c3;
        public static int section_backup = 0x7f0a00c4;
        public static int section_display = 0x7f0a00c5;
        public static int section_privacy = 0x7f0a00c6;
        public static int section_save_in = 0x7f0a00c7;
        public static int section_topics = 0x7f0a00c8;
        public static int setting_ai_module = 0x7f0a00ca;
        public static int setting_ai_module_off_desc = 0x7f0a00cb;
        public static int setting_ai_module_on_desc = 0x7f0a00cc;
        public static int setting_ai_routing = 0x7f0a00cd;
        public static int setting_ai_routing_desc = 0x7f0a00ce;
        public static int setting_clear_after_export = 0x7f0a00cf;
        public static int setting_clear_after_export_desc = 0x7f0a00d0;
        public static int setting_obsidian = 0x7f0a00d1;
        public static int setting_obsidian_desc = 0x7f0a00d2;
        public static int setting_show_seconds = 0x7f0a00d3;
        public static int setting_show_seconds_desc = 0x7f0a00d4;
        public static int setting_summary_retention = 0x7f0a00d5;
        public static int setting_summary_retention_desc = 0x7f0a00d6;
        public static int settings_about_subtitle = 0x7f0a00d7;
        public static int settings_ai_privacy = 0x7f0a00d8;
        public static int settings_ai_subtitle_incomplete = 0x7f0a00d9;
        public static int settings_ai_subtitle_routing = 0x7f0a00da;
        public static int settings_ai_subtitle_summary = 0x7f0a00db;
        public static int settings_ai_summary_desc = 0x7f0a00dc;
        public static int settings_archive_subtitle_off = 0x7f0a00dd;
        public static int settings_archive_subtitle_on = 0x7f0a00de;
        public static int settings_collect_subtitle = 0x7f0a00df;
        public static int settings_default_note = 0x7f0a00e0;
        public static int settings_default_note_desc = 0x7f0a00e1;
        public static int settings_section_about = 0x7f0a00e2;
        public static int settings_section_ai = 0x7f0a00e3;
        public static int settings_section_archive = 0x7f0a00e4;
        public static int settings_section_collect = 0x7f0a00e5;
        public static int settings_section_obsidian = 0x7f0a00e6;
        public static int settings_share_hint = 0x7f0a00e7;
        public static int settings_title = 0x7f0a00e8;
        public static int settings_topics_desc = 0x7f0a00e9;
        public static int snackbar_cleared = 0x7f0a00ea;
        public static int snackbar_entry_deleted = 0x7f0a00eb;
        public static int snackbar_moved_to = 0x7f0a00ec;
        public static int source_clipboard = 0x7f0a00ed;
        public static int source_share = 0x7f0a00ee;
        public static int starred_empty = 0x7f0a00ef;
        public static int starred_title = 0x7f0a00f0;
        public static int status_disabled = 0x7f0a00f5;
        public static int status_enabled = 0x7f0a00f6;
        public static int suffix_default = 0x7f0a00f7;
        public static int summary_created = 0x7f0a00f8;
        public static int summary_disabled = 0x7f0a00f9;
        public static int summary_empty = 0x7f0a00fa;
        public static int summary_expires_at = 0x7f0a00fb;
        public static int summary_failed = 0x7f0a00fc;
        public static int summary_never_expires = 0x7f0a00fd;
        public static int summary_prompt_hint = 0x7f0a00fe;
        public static int toast_ai_config_required = 0x7f0a0102;
        public static int toast_copied = 0x7f0a0103;
        public static int toast_copied_count = 0x7f0a0104;
        public static int toast_duplicate = 0x7f0a0105;
        public static int toast_folder_no_permission = 0x7f0a0106;
        public static int toast_folder_picker_failed = 0x7f0a0107;
        public static int toast_folder_selected = 0x7f0a0108;
        public static int toast_inserted_into = 0x7f0a0109;
        public static int toast_inserted_routing = 0x7f0a010a;
        public static int toast_name_empty = 0x7f0a010b;
        public static int toast_name_taken = 0x7f0a010c;
        public static int toast_no_browser = 0x7f0a010d;
        public static int toast_no_content = 0x7f0a010e;
        public static int toast_renamed = 0x7f0a010f;
        public static int toast_reset_default = 0x7f0a0110;
        public static int toast_restored = 0x7f0a0111;
        public static int toast_route_failed = 0x7f0a0112;
        public static int toast_route_no_topic = 0x7f0a0113;
        public static int toast_routed = 0x7f0a0114;
        public static int toast_routed_duplicate = 0x7f0a0115;
        public static int toast_saved = 0x7f0a0116;
    }

    public static final class style {
        private style() {}
        public static int Theme_ScrapBox = 0x7f0b000a;
        public static int Theme_ScrapBox_Translucent = 0x7f0b000b;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;
    }
}

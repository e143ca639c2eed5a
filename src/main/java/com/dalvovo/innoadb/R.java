package com.dalvovo.innoadb;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050035;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_key_off = 0x7f07005c;
        public static int ic_launcher_foreground = 0x7f07005d;
        public static int ic_launcher_monochrome = 0x7f07005e;
        public static int ic_notification_innohelper = 0x7f07005f;
        public static int innotoolbox_icon = 0x7f070060;
        public static int widget_android_auto_background = 0x7f070071;
        public static int widget_android_auto_button = 0x7f070072;
        public static int widget_android_auto_button_start = 0x7f070073;
        public static int widget_android_auto_button_stop = 0x7f070074;
        public static int widget_geely_logo = 0x7f070075;
        public static int widget_geely_logo_gray = 0x7f070076;
        public static int widget_round_button_connected = 0x7f070077;
        public static int widget_round_button_connecting_pulse = 0x7f070078;
        public static int widget_round_button_disconnected = 0x7f070079;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_logo_button = 0x7f0800b9;
        public static int widget_root = 0x7f0800ba;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_android_auto_start = 0x7f0b0029;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 0x7f0d001b;
        public static int about_app_title = 0x7f0d001c;
        public static int about_connection = 0x7f0d001d;
        public static int about_desc = 0x7f0d001e;
        public static int about_features = 0x7f0d001f;
        public static int about_version = 0x7f0d0020;
        public static int allow_unknown_sources = 0x7f0d0021;
        public static int apk_saved_phone = 0x7f0d0023;
        public static int apk_saved_switch_wifi = 0x7f0d0024;
        public static int app_block_default = 0x7f0d0025;
        public static int app_changes_title = 0x7f0d0026;
        public static int app_description_open = 0x7f0d0027;
        public static int app_name = 0x7f0d0028;
        public static int app_size_label = 0x7f0d0029;
        public static int app_version_label = 0x7f0d002a;
        public static int apps_found = 0x7f0d002b;
        public static int auto_start_wait_description = 0x7f0d002c;
        public static int back = 0x7f0d002d;
        public static int bluetooth_auto_start = 0x7f0d002e;
        public static int bluetooth_auto_start_ready = 0x7f0d002f;
        public static int bluetooth_auto_start_set = 0x7f0d0030;
        public static int cache_apk_missing = 0x7f0d0031;
        public static int checking_code = 0x7f0d0039;
        public static int clear = 0x7f0d003a;
        public static int close = 0x7f0d003b;
        public static int company = 0x7f0d003e;
        public static int company_email = 0x7f0d003f;
        public static int company_name = 0x7f0d0040;
        public static int company_phone = 0x7f0d0041;
        public static int company_web = 0x7f0d0042;
        public static int continue_button = 0x7f0d0043;
        public static int current_version = 0x7f0d0044;
        public static int dashboard_about_subtitle = 0x7f0d0045;
        public static int dashboard_android_auto_subtitle = 0x7f0d0046;
        public static int dashboard_debugging_subtitle = 0x7f0d0047;
        public static int dashboard_install_server_subtitle = 0x7f0d0048;
        public static int dashboard_profile_subtitle = 0x7f0d0049;
        public static int dashboard_unlock_subtitle = 0x7f0d004a;
        public static int dashboard_version_logs_subtitle = 0x7f0d004b;
        public static int debugging = 0x7f0d004c;
        public static int detected_ip_address = 0x7f0d004f;
        public static int discovery = 0x7f0d0050;
        public static int download = 0x7f0d0051;
        public static int download_again = 0x7f0d0052;
        public static int download_code = 0x7f0d0053;
        public static int downloaded = 0x7f0d0054;
        public static int downloading_app_phone = 0x7f0d0055;
        public static int downloading_update = 0x7f0d0056;
        public static int email = 0x7f0d0058;
        public static int enter_code = 0x7f0d0059;
        public static int enter_store_code_for_app = 0x7f0d005a;
        public static int entry_login_store = 0x7f0d005b;
        public static int entry_login_store_description = 0x7f0d005c;
        public static int entry_service_card_title = 0x7f0d005d;
        public static int entry_service_connected = 0x7f0d005e;
        public static int entry_service_ready = 0x7f0d005f;
        public static int entry_service_searching = 0x7f0d0060;
        public static int entry_start_service = 0x7f0d0061;
        public static int entry_stop_service = 0x7f0d0062;
        public static int entry_subtitle = 0x7f0d0063;
        public static int entry_title = 0x7f0d0064;
        public static int error_fetching_apps = 0x7f0d0065;
        public static int finding_headunit_ipv6 = 0x7f0d0066;
        public static int first_download_apk = 0x7f0d0067;
        public static int headunit_not_found = 0x7f0d0068;
        public static int headunit_wifi_missing = 0x7f0d0069;
        public static int install = 0x7f0d006c;
        public static int install_from_server = 0x7f0d006d;
        public static int install_from_server_description = 0x7f0d006e;
        public static int install_via_telnet = 0x7f0d006f;
        public static int installation = 0x7f0d0070;
        public static int installed = 0x7f0d0071;
        public static int installed_reinstall_available = 0x7f0d0072;
        public static int installed_reinstall_available_status = 0x7f0d0073;
        public static int installing_app_telnet = 0x7f0d0074;
        public static int lock = 0x7f0d0075;
        public static int log = 0x7f0d0076;
        public static int logout = 0x7f0d0077;
        public static int mandatory_update = 0x7f0d00b0;
        public static int new_version = 0x7f0d00b2;
        public static int no_available_apps = 0x7f0d00b3;
        public static int no_internet_download = 0x7f0d00b4;
        public static int no_logs_yet = 0x7f0d00b5;
        public static int no_paired_bluetooth_devices = 0x7f0d00b6;
        public static int not_set = 0x7f0d00b8;
        public static int notif_channel_name = 0x7f0d00b9;
        public static int notif_connected = 0x7f0d00ba;
        public static int notif_connecting = 0x7f0d00bb;
        public static int notif_searching = 0x7f0d00bc;
        public static int notif_stop = 0x7f0d00bd;
        public static int output_log = 0x7f0d00c0;
        public static int phone = 0x7f0d00c1;
        public static int phone_no_internet_code = 0x7f0d00c2;
        public static int profile = 0x7f0d00c3;
        public static int ready = 0x7f0d00c6;
        public static int refresh_list = 0x7f0d00c7;
        public static int reset = 0x7f0d00c8;
        public static int retry = 0x7f0d00c9;
        public static int select_paired_bluetooth_device = 0x7f0d00cb;
        public static int selected_bluetooth_device = 0x7f0d00cd;
        public static int server_cleared_status = 0x7f0d00ce;
        public static int server_initial_status = 0x7f0d00cf;
        public static int settings = 0x7f0d00d0;
        public static int shortcut_start_android_auto_monitor_long = 0x7f0d00d1;
        public static int shortcut_start_android_auto_monitor_short = 0x7f0d00d2;
        public static int shortcut_stop_android_auto_monitor_long = 0x7f0d00d3;
        public static int shortcut_stop_android_auto_monitor_short = 0x7f0d00d4;
        public static int size_not_specified = 0x7f0d00d5;
        public static int start_android_auto = 0x7f0d00d6;
        public static int starting_install = 0x7f0d00d7;
        public static int status = 0x7f0d00d8;
        public static int status_prefix = 0x7f0d00da;
        public static int store_code_format_hint = 0x7f0d00db;
        public static int telnet = 0x7f0d00de;
        public static int terminal = 0x7f0d00e0;
        public static int tutorial_finish = 0x7f0d00e3;
        public static int tutorial_next = 0x7f0d00e4;
        public static int tutorial_password_body = 0x7f0d00e5;
        public static int tutorial_password_title = 0x7f0d00e6;
        public static int tutorial_service_body = 0x7f0d00e7;
        public static int tutorial_service_title = 0x7f0d00e8;
        public static int tutorial_skip = 0x7f0d00e9;
        public static int tutorial_step_count = 0x7f0d00ea;
        public static int tutorial_store_body = 0x7f0d00eb;
        public static int tutorial_store_title = 0x7f0d00ec;
        public static int tutorial_title = 0x7f0d00ed;
        public static int tutorial_widget_body = 0x7f0d00ee;
        public static int tutorial_widget_title = 0x7f0d00ef;
        public static int unlock = 0x7f0d00f0;
        public static int unlock_commands = 0x7f0d00f1;
        public static int unlock_description = 0x7f0d00f2;
        public static int unlock_headunit = 0x7f0d00f3;
        public static int unlocked_for_reinstall = 0x7f0d00f4;
        public static int update_available = 0x7f0d00f5;
        public static int update_error = 0x7f0d00f6;
        public static int upgrade = 0x7f0d00f7;
        public static int valid_code_apps = 0x7f0d00f8;
        public static int verify_code = 0x7f0d00f9;
        public static int version_check = 0x7f0d00fa;
        public static int version_logs = 0x7f0d00fb;
        public static int version_not_specified = 0x7f0d00fc;
        public static int web = 0x7f0d00fd;
        public static int what_is_it_for = 0x7f0d00fe;
        public static int widget_android_auto_description = 0x7f0d00ff;
        public static int working = 0x7f0d0100;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_InnoADB = 0x7f0e010d;

        private style() {
        }
    }

    public static final class xml {
        public static int android_auto_start_widget = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int shortcuts = 0x7f100002;

        private xml() {
        }
    }
}

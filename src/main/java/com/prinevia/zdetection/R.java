package com.prinevia.zdetection;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int buttonSize = 2130968648;
        public static final int circleCrop = 2130968655;
        public static final int colorScheme = 2130968672;
        public static final int imageAspectRatio = 2130968749;
        public static final int imageAspectRatioAdjust = 2130968750;
        public static final int scopeUris = 2130968824;
    }

    public static final class style {
        private style() {
        }

        public static final int PermissionCheckTheme = 2131689639;
    }

    public static final class string {
        private string() {
        }

        public static final int android_compatibility = 2131624015;
        public static final int android_integrity = 2131624016;
        public static final int app_name = 2131624018;
        public static final int arp_mitm = 2131624022;
        public static final int arp_scan = 2131624023;
        public static final int blueborne = 2131624025;
        public static final int captive_portal = 2131624028;
        public static final int common_google_play_services_enable_button = 2131624030;
        public static final int common_google_play_services_enable_text = 2131624031;
        public static final int common_google_play_services_enable_title = 2131624032;
        public static final int common_google_play_services_install_button = 2131624033;
        public static final int common_google_play_services_install_text = 2131624034;
        public static final int common_google_play_services_install_title = 2131624035;
        public static final int common_google_play_services_notification_ticker = 2131624037;
        public static final int common_google_play_services_unknown_issue = 2131624038;
        public static final int common_google_play_services_unsupported_text = 2131624039;
        public static final int common_google_play_services_update_button = 2131624040;
        public static final int common_google_play_services_update_text = 2131624041;
        public static final int common_google_play_services_update_title = 2131624042;
        public static final int common_google_play_services_updating_text = 2131624043;
        public static final int common_google_play_services_wear_update_text = 2131624044;
        public static final int common_open_on_phone = 2131624045;
        public static final int common_signin_button_text = 2131624046;
        public static final int common_signin_button_text_long = 2131624047;
        public static final int dangerzone = 2131624049;
        public static final int device_rooted = 2131624131;
        public static final int development_acceptor = 2131624098;
        public static final int dns_changed = 2131624134;
        public static final int dz_high_mode = 2131624135;
        public static final int dz_normal_mode = 2131624136;
        public static final int dz_paranoid_mode = 2131624137;
        public static final int elevation_of_privileges = 2131624138;
        public static final int email_suspected = 2131624139;
        public static final int encryption_not_enabled = 2131624143;
        public static final int file_suspected = 2131624144;
        public static final int fingerprint_mismatch = 2131624146;
        public static final int gateway_change = 2131624148;
        public static final int icmp_redir_mitm = 2131624154;
        public static final int internal_network_access = 2131624155;
        public static final int ip_scan = 2131624156;
        public static final int malicious_website = 2131624159;
        public static final int mediaserver_anomaly = 2131624161;
        public static final int network_sinkhole_block_all = 2131624163;
        public static final int network_sinkhole_block_single = 2131624164;
        public static final int network_threat = 2131624165;
        public static final int passcode_not_enabled = 2131624171;
        public static final int proxy_change = 2131624200;
        public static final int restriction_defaultchannel_title = 2131624203;
        public static final int restriction_display_eula = 2131624204;
        public static final int restriction_tenantid_title = 2131624205;
        public static final int restriction_uuid_title = 2131624206;
        public static final int rogue_access_point = 2131624207;
        public static final int rogue_access_point_nearby = 2131624208;
        public static final int selinux_disabled = 2131624222;
        public static final int sideloaded_app = 2131624223;
        public static final int sms_configuration_changed = 2131624224;
        public static final int ssl_mitm = 2131624225;
        public static final int ssl_strip = 2131624226;
        public static final int stagefright_exploit = 2131624227;
        public static final int stagefright_vulnerability = 2131624228;
        public static final int staging_acceptor = 2131624229;
        public static final int suspicious_network_connection = 2131624231;
        public static final int suspicious_profile = 2131624232;
        public static final int suspicious_root_process = 2131624233;
        public static final int suspicious_sms = 2131624234;
        public static final int system_tampering = 2131624235;
        public static final int tcp_scan = 2131624236;
        public static final int tenant_id = 2131624237;
        public static final int threat_type_configuration = 2131624238;
        public static final int threat_type_host = 2131624239;
        public static final int threat_type_network = 2131624240;
        public static final int threat_type_unknown = 2131624241;
        public static final int threat_type_user_action = 2131624242;
        public static final int traffic_tampering = 2131624243;
        public static final int udp_scan = 2131624244;
        public static final int unknown_event = 2131624245;
        public static final int unknown_sources_enabled = 2131624246;
        public static final int unsecured_wifi_network = 2131624247;
        public static final int untrusted_profile = 2131624248;
        public static final int usb_debugging_on = 2131624249;
        public static final int verify_apps_disabled = 2131624250;
        public static final int vulnerability_mitigation = 2131624251;
        public static final int vulnerable_android_version = 2131624252;
        public static final int zips_closed_by_user = 2131624256;
        public static final int zips_not_running_on_container = 2131624257;
        public static final int zips_tls_downgrade = 2131624258;
        public static final int daemon_anomaly = 2131624048;
        public static final int abnormal_process_activity = 2131623965;
        public static final int access_blocked_domain = 2131623966;
        public static final int access_point_change = 2131623967;
        public static final int alert_abnormal_process_activity = 2131623969;
        public static final int alert_access_blocked_domain = 2131623970;
        public static final int alert_access_point_change = 2131623971;
        public static final int alert_android_compatibility = 2131623972;
        public static final int alert_android_integrity = 2131623973;
        public static final int alert_android_not_updated = 2131623974;
        public static final int alert_android_not_updated_unupgradable = 2131623975;
        public static final int alert_blueborne = 2131623976;
        public static final int alert_captive_portal = 2131623977;
        public static final int alert_daemon_anomaly = 2131623978;
        public static final int alert_dangerzone_connected = 2131623979;
        public static final int alert_dangerzone_nearby = 2131623980;
        public static final int alert_developer_mode = 2131623981;
        public static final int alert_developer_mode_on = 2131623982;
        public static final int alert_dns_change = 2131623983;
        public static final int alert_encryption_not_enabled = 2131623984;
        public static final int alert_eop = 2131623985;
        public static final int alert_fake_ssl = 2131623986;
        public static final int alert_file_system_changed = 2131623987;
        public static final int alert_fingerprint_mismatch = 2131623988;
        public static final int alert_gateway_changed = 2131623989;
        public static final int alert_internal_network_access = 2131623990;
        public static final int alert_jailbroken = 2131623991;
        public static final int alert_kernel_anomaly = 2131623992;
        public static final int alert_malicious_app = 2131623993;
        public static final int alert_malicious_app_downloaded = 2131623994;
        public static final int alert_malicious_website = 2131623995;
        public static final int alert_malicious_website_opened = 2131623996;
        public static final int alert_mitm = 2131623997;
        public static final int alert_network_handoff = 2131623998;
        public static final int alert_passcode_not_enabled = 2131623999;
        public static final int alert_proxy_change = 2131624000;
        public static final int alert_rogue_access_point = 2131624001;
        public static final int alert_rogue_access_point_nearby = 2131624002;
        public static final int alert_scan = 2131624003;
        public static final int alert_sideloaded_app = 2131624004;
        public static final int alert_stagefright_vulnerable = 2131624005;
        public static final int alert_suspicious_network_connection = 2131624006;
        public static final int alert_suspicious_root_process = 2131624007;
        public static final int alert_system_tampering = 2131624008;
        public static final int alert_unknown_sources = 2131624009;
        public static final int alert_unsecured_wifi_network = 2131624010;
        public static final int alert_usb_debugging_on = 2131624011;
        public static final int alert_verify_apps_disabled = 2131624012;
        public static final int alert_zips_not_running_on_container = 2131624013;
        public static final int alert_zips_tls_downgrade = 2131624014;
        public static final int dangerzone_connected = 2131624050;
        public static final int dangerzone_nearby = 2131624051;
        public static final int detail_abnormal_process_activity = 2131624055;
        public static final int detail_access_blocked_domain = 2131624056;
        public static final int detail_access_point_change = 2131624057;
        public static final int detail_android_compatibility = 2131624058;
        public static final int detail_android_integrity = 2131624059;
        public static final int detail_blueborne = 2131624060;
        public static final int detail_captive_portal = 2131624061;
        public static final int detail_daemon_anomaly = 2131624062;
        public static final int detail_dangerzone_connected = 2131624063;
        public static final int detail_dangerzone_nearby = 2131624064;
        public static final int detail_developer_mode_on = 2131624065;
        public static final int detail_dns_change = 2131624066;
        public static final int detail_encryption_not_enabled = 2131624067;
        public static final int detail_eop = 2131624068;
        public static final int detail_fake_ssl = 2131624069;
        public static final int detail_file_system_changed = 2131624070;
        public static final int detail_fingerprint_mismatch = 2131624071;
        public static final int detail_gateway_changed = 2131624072;
        public static final int detail_internal_network_access = 2131624073;
        public static final int detail_jailbreak = 2131624074;
        public static final int detail_kernel_anomaly = 2131624075;
        public static final int detail_malicious_app = 2131624076;
        public static final int detail_malicious_website = 2131624077;
        public static final int detail_malicious_website_opened = 2131624078;
        public static final int detail_mitm = 2131624079;
        public static final int detail_network_handoff = 2131624080;
        public static final int detail_passcode_not_enabled = 2131624081;
        public static final int detail_proxy_change = 2131624082;
        public static final int detail_rogue_access_point = 2131624083;
        public static final int detail_rogue_access_point_nearby = 2131624084;
        public static final int detail_sideloaded_app = 2131624085;
        public static final int detail_stagefright_vulnerable = 2131624086;
        public static final int detail_suspicious_network_connection = 2131624087;
        public static final int detail_suspicious_root_process = 2131624088;
        public static final int detail_system_tampering = 2131624089;
        public static final int detail_unknown_sources = 2131624090;
        public static final int detail_unsecured_wifi_network = 2131624091;
        public static final int detail_usb_debugging_on = 2131624092;
        public static final int detail_verify_apps_disabled = 2131624093;
        public static final int detail_wifi_scan = 2131624094;
        public static final int detail_zips_not_running_on_container = 2131624095;
        public static final int detail_zips_tls_downgrade = 2131624096;
        public static final int developer_mode_on = 2131624097;
        public static final int file_system_change = 2131624145;
        public static final int kernel_anomaly = 2131624157;
        public static final int malicious_app = 2131624158;
        public static final int malicious_website_opened = 2131624160;
        public static final int network_handoff = 2131624162;
        public static final int release_acceptor = 2131624201;
        public static final int vulnerable_nonupgradable_android_version = 2131624253;

    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone = 2131230815;
        public static final int common_google_signin_btn_icon_dark = 2131230816;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230817;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230818;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230819;
        public static final int common_google_signin_btn_icon_disabled = 2131230820;
        public static final int common_google_signin_btn_icon_light = 2131230821;
        public static final int common_google_signin_btn_icon_light_focused = 2131230822;
        public static final int common_google_signin_btn_icon_light_normal = 2131230823;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230824;
        public static final int common_google_signin_btn_text_dark = 2131230825;
        public static final int common_google_signin_btn_text_dark_focused = 2131230826;
        public static final int common_google_signin_btn_text_dark_normal = 2131230827;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230828;
        public static final int common_google_signin_btn_text_disabled = 2131230829;
        public static final int common_google_signin_btn_text_light = 2131230830;
        public static final int common_google_signin_btn_text_light_focused = 2131230831;
        public static final int common_google_signin_btn_text_light_normal = 2131230832;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230833;
        public static final int googleg_disabled_color_18 = 2131230865;
        public static final int googleg_standard_color_18 = 2131230866;
    }

    public static final class layout {
        private layout() {
        }

        public static final int permissioncheck = 2131427389;
    }

    public static final class id {
        private id() {
        }

        public static final int adjust_height = 2131296283;
        public static final int adjust_width = 2131296284;
        public static final int auto = 2131296294;
        public static final int center = 2131296302;
        public static final int dark = 2131296315;
        public static final int date = 2131296316;
        public static final int icon_only = 2131296354;
        public static final int light = 2131296362;
        public static final int none = 2131296377;
        public static final int normal = 2131296378;
        public static final int radio = 2131296391;
        public static final int standard = 2131296435;
        public static final int text = 2131296443;
        public static final int text2 = 2131296444;
        public static final int toolbar = 2131296455;
        public static final int wide = 2131296470;
        public static final int wrap_content = 2131296474;
        public static final int zdetection_notification_id = 2131296475;
        public static final int apk_install_notification_id =
                2131296289;

    }

    public static final class color {
        private color() {
        }

        public static final int common_google_signin_btn_text_dark = 2131099688;
        public static final int common_google_signin_btn_text_dark_default = 2131099689;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099690;
        public static final int common_google_signin_btn_text_dark_focused = 2131099691;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099692;
        public static final int common_google_signin_btn_text_light = 2131099693;
        public static final int common_google_signin_btn_text_light_default = 2131099694;
        public static final int common_google_signin_btn_text_light_disabled = 2131099695;
        public static final int common_google_signin_btn_text_light_focused = 2131099696;
        public static final int common_google_signin_btn_text_light_pressed = 2131099697;
        public static final int common_google_signin_btn_tint = 2131099698;
    }

    public static final class xml {
        private xml() {
        }

        public static final int app_restrictions = 2131820544;
    }

    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 2131361801;
    }

    public static final class array {
        private array() {
        }

        public static final int dangerzone_modes =
                2130903040;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] LoadingImageView = {2130968655, 2130968749, 2130968750};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {2130968648, 2130968672, 2130968824};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}

package com.pritelix.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_blank = 2130771968;
        public static int ic_launcher_background = 2130771969;
        public static int ic_launcher_foreground = 2130771970;
        public static int ic_launcher_legacy = 2130771971;
        public static int ic_launcher_rect = 2130771972;
        public static int ic_profile = 2130771973;
        public static int ic_profile_calendar = 2130771974;
        public static int ic_profile_devices = 2130771975;
        public static int ic_profile_link = 2130771976;
        public static int ic_profile_link_download = 2130771977;
        public static int ic_profile_lock = 2130771978;
        public static int ic_profile_logout = 2130771979;
        public static int ic_profile_pin = 2130771980;
        public static int ic_profile_plug = 2130771981;
        public static int ic_profile_qr = 2130771982;
        public static int ic_profile_qr_scan = 2130771983;
        public static int ic_profile_receipt = 2130771984;
        public static int ic_profile_route = 2130771985;
        public static int ic_profile_settings = 2130771986;
        public static int ic_profile_share = 2130771987;
        public static int ic_profile_shield = 2130771988;
        public static int ic_profile_shield_check = 2130771989;
        public static int ic_profile_split = 2130771990;
        public static int ic_profile_stats = 2130771991;
        public static int ic_profile_support = 2130771992;
        public static int ic_profile_theme = 2130771993;
        public static int ic_profile_update = 2130771994;
        public static int ic_profile_wallet = 2130771995;
        public static int ic_tab_devices = 2130771996;
        public static int ic_tab_home = 2130771997;
        public static int ic_tab_support = 2130771998;
        public static int ic_tab_tariff = 2130771999;
        public static int ic_tile = 2130772000;
        public static int sc_stats = 2130772001;
        public static int tv_banner = 2130772002;
        public static int tv_space_bg = 2130772003;
        public static int widget_bg = 2130772004;
        public static int widget_btn = 2130772005;

        private drawable() {}
    }

    public static final class id {
        public static int widget_root = 2130837504;
        public static int widget_status = 2130837505;
        public static int widget_sub = 2130837506;
        public static int widget_toggle = 2130837507;

        private id() {}
    }

    public static final class layout {
        public static int widget = 2130903040;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130968576;
        public static int ic_launcher_round = 2130968577;

        private mipmap() {}
    }

    public static final class string {
        public static int sc_renew_long = 2131034112;
        public static int sc_renew_short = 2131034113;
        public static int sc_stats_long = 2131034114;
        public static int sc_stats_short = 2131034115;
        public static int sc_support_long = 2131034116;
        public static int sc_support_short = 2131034117;
        public static int sc_toggle_long = 2131034118;
        public static int sc_toggle_short = 2131034119;

        private string() {}
    }

    public static final class xml {
        public static int shortcuts = 2131099648;
        public static int widget_info = 2131099649;

        private xml() {}
    }
}

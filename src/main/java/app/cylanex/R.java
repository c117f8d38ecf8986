package app.cylanex;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int cylanex_dialog_enter = 0x7f010000;
        public static int cylanex_dialog_exit = 0x7f010001;
    }

    public static final class bool {
        private bool() {}
        public static int light_navigation = 0x7f020000;
    }

    public static final class color {
        private color() {}
        public static int cylanex_window_background = 0x7f030000;
        public static int widget_accent = 0x7f030001;
        public static int widget_bottom = 0x7f030002;
        public static int widget_button = 0x7f030003;
        public static int widget_ink = 0x7f030004;
        public static int widget_line = 0x7f030005;
        public static int widget_ripple = 0x7f030006;
        public static int widget_top = 0x7f030007;
    }

    public static final class dimen {
        private dimen() {}
        public static int widget_outer_radius = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {}
        public static int connect_wave = 0x7f050000;
        public static int connect_wave_00 = 0x7f050001;
        public static int connect_wave_01 = 0x7f050002;
        public static int connect_wave_02 = 0x7f050003;
        public static int connect_wave_03 = 0x7f050004;
        public static int connect_wave_04 = 0x7f050005;
        public static int connect_wave_05 = 0x7f050006;
        public static int connect_wave_06 = 0x7f050007;
        public static int connect_wave_07 = 0x7f050008;
        public static int connect_wave_08 = 0x7f050009;
        public static int connect_wave_09 = 0x7f05000a;
        public static int connect_wave_10 = 0x7f05000b;
        public static int connect_wave_11 = 0x7f05000c;
        public static int connect_wave_12 = 0x7f05000d;
        public static int connect_wave_13 = 0x7f05000e;
        public static int connect_wave_14 = 0x7f05000f;
        public static int ic_arrow_up_right = 0x7f050010;
        public static int ic_battery = 0x7f050011;
        public static int ic_check = 0x7f050012;
        public static int ic_chevron_right = 0x7f050013;
        public static int ic_launcher = 0x7f050014;
        public static int ic_link = 0x7f050015;
        public static int ic_power = 0x7f050016;
        public static int ic_refresh_cw = 0x7f050017;
        public static int ic_send = 0x7f050018;
        public static int ic_settings_2 = 0x7f050019;
        public static int ic_shield_check = 0x7f05001a;
        public static int ic_sliders_horizontal = 0x7f05001b;
        public static int ic_smartphone = 0x7f05001c;
        public static int ic_stat = 0x7f05001d;
        public static int ic_sun_moon = 0x7f05001e;
        public static int ic_wave = 0x7f05001f;
        public static int ic_wifi = 0x7f050020;
        public static int ic_winter_hat = 0x7f050021;
        public static int ic_x = 0x7f050022;
        public static int widget_background = 0x7f050023;
        public static int widget_button = 0x7f050024;
        public static int widget_press = 0x7f050025;
        public static int widget_snowflake = 0x7f050026;
        public static int widget_wave_error = 0x7f050027;
        public static int widget_wave_off = 0x7f050028;
        public static int widget_wave_ready = 0x7f050029;
        public static int widget_wave_start = 0x7f05002a;
    }

    public static final class id {
        private id() {}
        public static int open_telegram = 0x7f060000;
        public static int proxy_toggle = 0x7f060001;
        public static int tab_connection = 0x7f060002;
        public static int tab_settings = 0x7f060003;
        public static int widget_action = 0x7f060004;
        public static int widget_profile = 0x7f060005;
        public static int widget_snowflake = 0x7f060006;
        public static int widget_status = 0x7f060007;
        public static int widget_telegram = 0x7f060008;
        public static int widget_title = 0x7f060009;
        public static int widget_toggle = 0x7f06000a;
        public static int widget_wave = 0x7f06000b;
    }

    public static final class layout {
        private layout() {}
        public static int widget_square = 0x7f070000;
        public static int widget_wide = 0x7f070001;
    }

    public static final class string {
        private string() {}
        public static int download_apk = 0x7f080000;
        public static int download_github = 0x7f080001;
        public static int download_percent = 0x7f080002;
        public static int guide_progress = 0x7f080003;
        public static int widget_connect = 0x7f080004;
        public static int widget_name = 0x7f080005;
        public static int widget_open_telegram = 0x7f080006;
        public static int widget_telegram = 0x7f080007;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f090000;
        public static int CylanexBaseTheme = 0x7f090001;
        public static int CylanexDialog = 0x7f090002;
        public static int CylanexDialogDark = 0x7f090003;
        public static int CylanexDialogMotion = 0x7f090004;
        public static int CylanexWaveBaseTheme = 0x7f090005;
        public static int CylanexWaveTheme = 0x7f090006;
    }

    public static final class xml {
        private xml() {}
        public static int backup = 0x7f0a0000;
        public static int extraction = 0x7f0a0001;
        public static int cylanex_widget = 0x7f0a0002;
    }
}

package com.peltetia.teacher;

/**
 * Resource constants.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name          = 2131427329;
        public static int ble_active         = 2131427330;
        public static int geofence_status_ok = 2131427361;
        public static int geofence_status_outside = 2131427362;
        public static int title_dashboard    = 2131427432;
        public static int title_timetable    = 2131427435;
        public static int title_history      = 2131427433;
        public static int title_settings     = 2131427434;
    }

    public static final class color {
        private color() {}
        public static int primary          = 2130968597;
        public static int primary_variant   = 2130968598;
        public static int secondary         = 2130968599;
        public static int accent_green      = 2130968577;
        public static int accent_red        = 2130968578;
        public static int accent_amber      = 2130968576;
        public static int background_dark   = 2130968581;
        public static int surface_dark      = 2130968600;
        public static int text_primary      = 2130968601;
        public static int text_secondary    = 2130968602;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 2131099675;
        public static int ic_launcher_foreground  = 2131099676;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths               = 2131623936;
        public static int network_security_config  = 2131623937;
    }

    public static final class style {
        private style() {}
        public static int Theme_RenaissanceTeacher = 2131492872;
    }
}

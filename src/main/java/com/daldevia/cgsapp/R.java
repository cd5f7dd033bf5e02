package com.daldevia.cgsapp;

/** 本地资源标识。 */
public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {
        }
    }

    public static final class drawable {
        public static int cgs_icon = 0x7f010000;
        public static int ic_launcher_background = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;
        public static int ic_launcher_monochrome = 0x7f010003;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;

        private mipmap() {
        }
    }
}

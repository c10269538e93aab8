package com.miterix.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_add = 0x7f040000;
        public static int ic_arrow = 0x7f040001;
        public static int ic_audio = 0x7f040002;
        public static int ic_check = 0x7f040009;
        public static int ic_close = 0x7f04000a;
        public static int ic_lock = 0x7f04000c;
        public static int ic_nav_apps = 0x7f04000d;
        public static int ic_nav_home = 0x7f04000e;
        public static int ic_nav_lock = 0x7f04000f;
        public static int ic_nav_stages = 0x7f040010;
        public static int ic_nav_tasks = 0x7f040011;
        public static int ic_play = 0x7f040012;
        public static int ic_star = 0x7f040013;
        public static int ic_star_outline = 0x7f040014;
        public static int ic_stop = 0x7f040015;
        public static int ic_sun = 0x7f040016;
        public static int ic_target = 0x7f040017;
        public static int ic_timer = 0x7f040018;
        public static int ic_launcher_foreground = 0x7f04000b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f020002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090004;
        public static int acc_desc = 0x7f090000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Grind = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_config = 0x7f0c0000;
        public static int device_admin = 0x7f0c0001;
    }
}

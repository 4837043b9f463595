package com.talveto.cwbroadcast;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_CWBroadcast = 2131624205;
        private style() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034165;
        private color() {}
    }
}

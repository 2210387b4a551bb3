package io.obvenor.nhl98;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }
    public static final class drawable {
        private drawable() {}
        public static int nhl98_icon = 0x7f020001;
        public static int icon_foreground = 0x7f020000;
    }
    public static final class color {
        private color() {}
        public static int icon_background = 0x7f010000;
    }
}

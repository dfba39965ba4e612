package space.garbedex.starfablereply;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f040006;
        public static int ic_launcher_fg = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int listener_label = 0x7f090012;

        private string() {}
    }

    public static final class style {
        public static int Theme_StarFableReply = 0x7f0a0009;

        private style() {}
    }
}

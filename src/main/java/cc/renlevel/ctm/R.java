package cc.renlevel.ctm;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_autoreply = 0x7f060006;
        public static int launch_background = 0x7f060007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_background = 0x7f0a0001;
        public static int ic_launcher_foreground = 0x7f0a0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int whatsapp_automation_description = 0x7f0b000a;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0c0000;
        public static int NormalTheme = 0x7f0c0001;

        private style() {}
    }

    public static final class xml {
        public static int whatsapp_automation = 0x7f0e0000;

        private xml() {}
    }
}

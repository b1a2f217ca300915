package com.garmera.channelssaver;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;
        public static int activity_yuanbao_login = 0x7f040001;

        private layout() {
        }
    }

    public static final class id {
        public static int shareLinkInput = 0x7f03000c;
        public static int resolveLinkButton = 0x7f03000b;
        public static int linkPreviewText = 0x7f030004;
        public static int loginStatusText = 0x7f030006;
        public static int connectYuanbaoButton = 0x7f030000;
        public static int statusText = 0x7f03000d;
        public static int progressBar = 0x7f030008;
        public static int yuanbaoWebView = 0x7f030011;
        public static int loginProgress = 0x7f030005;
        public static int copyDescriptionButton = 0x7f030001;
        public static int manualCookieToggleButton = 0x7f030007;
        public static int yuanbaoCookieInput = 0x7f03000f;
        public static int useSessionButton = 0x7f03000e;
        public static int yuanbaoSessionStatus = 0x7f030010;
        public static int disconnectYuanbaoButton = 0x7f030003;
        public static int recentHistoryLabel = 0x7f030009;
        public static int recentVideoText = 0x7f03000a;
        public static int deleteButton = 0x7f030002;

        private id() {
        }
    }

    public static final class drawable {
        public static int button = 0x7f020000;
        public static int button_secondary = 0x7f020002;
        public static int button_danger = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020003;
        public static int ic_launcher_monochrome = 0x7f020005;
        public static int ic_launcher_foreground_inset = 0x7f020004;
        public static int ic_launcher_monochrome_inset = 0x7f020006;
        public static int panel = 0x7f020007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;

        private mipmap() {
        }
    }

    public static final class color {
        public static int launcher_green = 0x7f010000;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f070000;

        private xml() {
        }
    }
}

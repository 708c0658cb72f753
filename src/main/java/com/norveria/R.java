package com.norveria;

public final class R {
    public static final class drawable {
        public static final int akiyama_foreground = 0x7f020000;
        public static final int akiyama_loading_background = 0x7f020001;
        public static final int akiyama_loading_full_logo = 0x7f020002;
        public static final int akiyama_loading_shield = 0x7f020003;
        public static final int akiyama_loading_window_logo = 0x7f020004;
        public static final int akiyama_logo = 0x7f020005;
    }
    public static final class mipmap {
        public static final int akiyama_full_round_v12 = 0x7f050000;
        public static final int akiyama_full_v12 = 0x7f050001;
        public static final int akiyama_launcher = 0x7f050002;
        public static final int akiyama_shield_v8 = 0x7f050003;
    }
    public static final class id {
        public static final int input = 0x7f030000;
    }
    public static final class style {
        public static final int AkiyamaBootTheme = 0x7f070000;
        public static final int OTCv8Theme = 0x7f070001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f010000;
        public static final int activity_vertical_margin = 0x7f010001;
        public static final int content_padding_normal = 0x7f010002;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
    public static final class layout {
        public static final int editor = 0x7f040000;
        public static final int multiline_editor = 0x7f040001;
    }
}

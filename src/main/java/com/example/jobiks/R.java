package com.example.jobiks;

public final class R {

    private R() {
        // Private constructor to prevent instantiation
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class layout {
        private layout() {}
        public static int activity_image_preview = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
    }

    public static final class id {
        private id() {}
        public static int webview = 0x7f0801ce;
        public static int pageProgressBar = 0x7f080134;
        public static int previewImageView = 0x7f080142;
        public static int shareButton = 0x7f080167;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070067;
        public static int ic_launcher_foreground = 0x7f070068;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int white = 0x7f0500d5;

        public static int ic_launcher_background = 0x7f05005f;
        public static int purple_200 = 0x7f0500bf;
        public static int purple_500 = 0x7f0500c0;
        public static int purple_700 = 0x7f0500c1;
        public static int teal_200 = 0x7f0500cf;
        public static int teal_700 = 0x7f0500d0;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }

    public static final class style {
        private style() {}
         public static int Theme_Jobiks = 0x7f0f01a1;
    }
}

package com.example.barcode;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background = 2131099691;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_cdv_splashscreen = 2131230816;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int activity_name = 2131755035;
        public static int app_name = 2131755037;
        public static int launcher_name = 2131755083;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 2131820803;
    }

    public static final class xml {
        private xml() {}

        public static int camera_provider_paths = 2131951616;
        public static int cdv_core_file_provider_paths = 2131951617;
        public static int config = 2131951618;
    }
}

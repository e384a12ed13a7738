package com.melvevio.supercat;

public final class R {

    private R() { }

    public static final class drawable {
        public static int ic_launcher = 2131165331;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int facebook_app_id = 2131689556;
        public static int facebook_client_token = 2131689557;
        public static int fb_login_protocol_scheme = 2131689558;

        private string() { }
    }

    public static final class style {
        public static int GdxTheme = 2131755173;

        private style() { }
    }

    public static final class xml {
        public static int file_paths = 2131886082;

        private xml() { }
    }
}

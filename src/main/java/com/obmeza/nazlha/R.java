package com.obmeza.nazlha;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 2131755036;
        private string() {}
    }
    public static final class style  {
        public static int AppTheme = 2131820549;
        private style() {}
    }
    public static final class drawable {
        public static int ic_launcher    = 2131230907;
        public static int ic_launcher_bg = 2131230908;
        public static int ic_launcher_fg = 2131230909;
        public static int splash_arrow   = 2131230923;
        public static int splash_tile    = 2131230924;
        private drawable() {}
    }
}

package dev.dravirix;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;

        private color() {
        }
    }

    public static final class drawable {
        public static int ante_foreground = 2130837504;
        public static int ante_monochrome = 2130837505;
        public static int ic_more = 2130837506;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_done = 2130968576;
        public static int add_font = 2130968577;
        public static int adding_font = 2130968578;
        public static int app_name = 2130968579;
        public static int cat_apple = 2130968580;
        public static int cat_custom = 2130968581;
        public static int cat_google = 2130968582;
        public static int cat_huawei = 2130968583;
        public static int cat_motorola = 2130968584;
        public static int cat_nothing = 2130968585;
        public static int cat_oppo = 2130968586;
        public static int cat_other = 2130968587;
        public static int cat_samsung = 2130968588;
        public static int cat_xiaomi = 2130968589;
        public static int delete = 2130968590;
        public static int delete_confirm = 2130968591;
        public static int err_duplicate = 2130968592;
        public static int err_io = 2130968593;
        public static int err_no_digits = 2130968594;
        public static int err_no_picker = 2130968595;
        public static int err_not_font = 2130968596;
        public static int err_too_big = 2130968597;
        public static int err_woff = 2130968598;
        public static int more = 2130968599;
        public static int rename = 2130968600;
        public static int sample = 2130968601;
        public static int show_category = 2130968602;
        public static int show_font = 2130968603;
        public static int status_ok = 2130968604;
        public static int status_unknown = 2130968605;
        public static int xposed_description = 2130968606;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131034112;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131099648;

        private xml() {
        }
    }
}

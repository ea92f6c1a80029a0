package com.talmefen.mavobridge;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2130771969;

        public static int ic_launcher_foreground = 2130771970;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2130837504;

        public static int ic_launcher_background = 2130837505;

        public static int ic_launcher_foreground = 2130837506;

        public static int ic_launcher_monochrome = 2130837507;

        public static int ic_launcher_round = 2130837508;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2130903040;

        public static int bridge_channel = 2130903041;

        public static int bridge_notification_text = 2130903042;

        public static int bridge_notification_title = 2130903043;

        public static int file_saved = 2130903044;

        public static int page_load_failed = 2130903045;

        public static int retry = 2130903046;

        public static int update_allow_install = 2130903047;

        public static int update_downloading = 2130903048;

        public static int update_failed = 2130903049;

        public static int update_install = 2130903050;

        public static int update_later = 2130903051;

        public static int update_message = 2130903052;

        public static int update_title = 2130903053;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2130968576;
    }

    public static final class xml {

        private xml() {}

        public static int device_filter = 2131034112;

        public static int network_security_config = 2131034113;
    }
}

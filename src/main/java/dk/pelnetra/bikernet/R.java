package dk.pelnetra.bikernet;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 0x7f050021;
        public static final int ic_launcher_background = 0x7f05006a;
        public static final int ic_sservice_background = 0x7f05006b;
        public static final int purple_200 = 0x7f050248;
        public static final int purple_500 = 0x7f050249;
        public static final int purple_700 = 0x7f05024a;
        public static final int teal_200 = 0x7f050258;
        public static final int teal_700 = 0x7f050259;
        public static final int white = 0x7f05025f;
    }

    public static final class dimen {
        private dimen() {}

        public static final int fab_margin = 0x7f060092;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 0x7f07007c;
        public static final int ic_launcher_foreground = 0x7f07007d;
        public static final int ic_sservice = 0x7f070085;
    }

    public static final class id {
        private id() {}

        public static final int FirstFragment = 0x7f080005;
        public static final int SecondFragment = 0x7f08000d;
        public static final int action_FirstFragment_to_SecondFragment = 0x7f080035;
        public static final int action_SecondFragment_to_FirstFragment = 0x7f080036;
        public static final int action_settings = 0x7f080047;
        public static final int button_first = 0x7f08006b;
        public static final int button_second = 0x7f08006c;
        public static final int nav_graph = 0x7f080135;
        public static final int nav_host_fragment_content_main = 0x7f080137;
        public static final int textview_first = 0x7f0801cc;
        public static final int textview_second = 0x7f0801cd;
        public static final int webview_main = 0x7f0801eb;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0b001c;
        public static final int content_main = 0x7f0b001d;
        public static final int fragment_first = 0x7f0b002e;
        public static final int fragment_second = 0x7f0b002f;
    }

    public static final class menu {
        private menu() {}

        public static final int menu_main = 0x7f0c0002;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_foreground = 0x7f0d0001;
        public static final int ic_launcher_round = 0x7f0d0002;
        public static final int ic_sservice = 0x7f0d0003;
        public static final int ic_sservice_foreground = 0x7f0d0004;
    }

    public static final class navigation {
        private navigation() {}

        public static final int nav_graph = 0x7f0e0000;
    }

    public static final class string {
        private string() {}

        public static final int action_settings = 0x7f10001b;
        public static final int app_name = 0x7f10001d;
        public static final int first_fragment_label = 0x7f10003c;
        public static final int hello_first_fragment = 0x7f10003d;
        public static final int hello_second_fragment = 0x7f10003e;
        public static final int next = 0x7f100095;
        public static final int previous = 0x7f10009b;
        public static final int second_fragment_label = 0x7f10009d;
    }

    public static final class style {
        private style() {}

        public static final int Theme_BikerNet = 0x7f1101ee;
        public static final int Theme_BikerNet_AppBarOverlay = 0x7f1101ef;
        public static final int Theme_BikerNet_NoActionBar = 0x7f1101f0;
        public static final int Theme_BikerNet_PopupOverlay = 0x7f1101f1;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f130000;
        public static final int data_extraction_rules = 0x7f130001;
        public static final int provider_paths = 0x7f130002;
    }
}

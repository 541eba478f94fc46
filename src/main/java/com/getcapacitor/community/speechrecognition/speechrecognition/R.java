package com.getcapacitor.community.speechrecognition.speechrecognition;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int bridge_layout_main = 2131427357;
    }

    public static final class id {
        private id() {}

        public static int webview = 2131230926;
    }

    public static final class string {
        private string() {}

        public static int my_string = 2131624003;
    }
}

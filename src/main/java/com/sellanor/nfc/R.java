package com.sellanor.nfc;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {}
    }

    public static final class id {
        public static int btnReadCard = 2131230818;
        public static int btnTaskScan = 2131230819;
        public static int currentLabel = 2131230855;
        public static int currentValue = 2131230857;
        public static int info = 2131230948;
        public static int readerStatus = 2131231082;
        public static int status = 2131231148;
        public static int switchTaskMode = 2131231154;
        public static int taskModeDesc = 2131231169;
        public static int taskResult = 2131231170;
        public static int title = 2131231188;
        public static int versionLabel = 2131231211;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int aid_group_desc = 2131689499;
        public static int app_name = 2131689501;
        public static int current_number = 2131689520;
        public static int info_running_required = 2131689528;
        public static int nfc_disabled = 2131689630;
        public static int nfc_unavailable = 2131689631;
        public static int read_card = 2131689637;
        public static int reader_cancel = 2131689638;
        public static int reader_failed = 2131689639;
        public static int reader_prompt = 2131689640;
        public static int reader_saved = 2131689641;
        public static int service_desc = 2131689646;
        public static int status_missing = 2131689650;
        public static int status_ready = 2131689651;
        public static int task_error = 2131689652;
        public static int task_mode_card_disabled = 2131689653;
        public static int task_mode_desc = 2131689654;
        public static int task_mode_title = 2131689655;
        public static int task_need_number = 2131689656;
        public static int task_scan = 2131689657;
        public static int task_scan_prompt = 2131689658;
        public static int task_sending = 2131689659;
        public static int version_label = 2131689660;

        private string() {}
    }

    public static final class style {
        public static int Theme_UnitagNFC = 2131755636;

        private style() {}
    }

    public static final class xml {
        public static int apduservice = 2131886080;

        private xml() {}
    }
}

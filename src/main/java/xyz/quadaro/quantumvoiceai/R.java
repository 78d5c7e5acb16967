package xyz.quadaro.quantumvoiceai;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int main_title = 0x7f100096;
        public static int btn_choose_file = 0x7f100024;
        public static int label_selected_file = 0x7f100047;
        public static int label_voice = 0x7f100048;
        public static int label_language = 0x7f100045;
        public static int btn_generate_voice = 0x7f100026;
        public static int label_result_url = 0x7f100046;
        public static int btn_download_voice = 0x7f100025;

        // Login activity
        public static int hint_username = 0x7f100040;
        public static int hint_password = 0x7f10003f;
        public static int btn_login = 0x7f100027;
        public static int btn_logout = 0x7f100028;
        public static int login_title = 0x7f10004a;
        public static int login_progress = 0x7f100049;

        // Logs label
        public static int logs_label = 0x7f10004b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001d;
        public static int activity_login = 0x7f0c001c;
    }

    public static final class id {
        private id() {}
        public static int btnChooseFile = 0x7f09006b;
        public static int tvSelectedFile = 0x7f09020c;
        public static int spinnerVoice = 0x7f0901bd;
        public static int spinnerLanguage = 0x7f0901bc;
        public static int btnGenerateVoice = 0x7f09006e;
        public static int pbGenerating = 0x7f09017d;
        public static int btnDownloadVoice = 0x7f09006d;

        // Login
        public static int tvApiKeyStatus = 0x7f090208;
        public static int tvLoggedInUser = 0x7f090209;
        public static int btnLogout = 0x7f090070;
        public static int etUsername = 0x7f0900c8;
        public static int etPassword = 0x7f0900c7;
        public static int btnLogin = 0x7f09006f;
        public static int progressLogin = 0x7f090185;
        public static int tvLoginStatus = 0x7f09020a;
        public static int loginCard = 0x7f09010c;
        public static int bottomCopyright = 0x7f090066;

        // Logs
        public static int tvLogs = 0x7f09020b;
        public static int btnCopyLogs = 0x7f09006c;
    }

    public static final class array {
        private array() {}
        public static int languages_array = 0x7f030000;
    }

    public static final class color {
        private color() {}
        public static int md_theme_primary = 0x7f060367;
        public static int md_theme_onPrimary = 0x7f060366;    // text on primary
        public static int md_theme_background = 0x7f060364;   // background
        public static int md_theme_onBackground = 0x7f060365; // text on background

        public static int card_dark = 0x7f06002c;             // card surface color
        public static int white = 0x7f0603b9;
        public static int black = 0x7f060021;
        public static int divider_grey = 0x7f06005b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f080093;
        public static int ic_launcher_foreground = 0x7f080094;
        public static int rounded_edittext = 0x7f0800e7;
        public static int rounded_input = 0x7f0800e8; // background for inputs
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f11000b;
        public static int Theme_QuantumVoiceAI = 0x7f1102bd;
    }
}

package com.obrira.airemindercall;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 0x7f050019;
        public static int accent_2 = 0x7f05001a;
        public static int accent_grad_end = 0x7f05001b;
        public static int accent_grad_start = 0x7f05001c;
        public static int bg_bottom = 0x7f050025;
        public static int bg_mid = 0x7f050026;
        public static int bg_top = 0x7f050027;
        public static int black = 0x7f050028;
        public static int call_bottom = 0x7f050031;
        public static int call_mid = 0x7f050032;
        public static int call_top = 0x7f050035;
        public static int danger = 0x7f050045;
        public static int danger_soft = 0x7f050046;
        public static int glass_fill = 0x7f050075;
        public static int glass_fill_strong = 0x7f050076;
        public static int glass_stroke = 0x7f050077;
        public static int glass_stroke_soft = 0x7f050078;
        public static int ic_launcher_background = 0x7f05007b;
        public static int success = 0x7f0503c5;
        public static int success_soft = 0x7f0503c6;
        public static int text_muted = 0x7f0503cd;
        public static int text_primary = 0x7f0503ce;
        public static int text_secondary = 0x7f0503cf;
        public static int warning = 0x7f0503d2;
        public static int white = 0x7f0503d3;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int accent_button = 0x7f070077;
        public static int avatar_glow = 0x7f070078;
        public static int avatar_ring = 0x7f070079;
        public static int bg_accept_circle = 0x7f07007c;
        public static int bg_accept_pill = 0x7f07007d;
        public static int bg_app_gradient = 0x7f07007e;
        public static int bg_avatar_circle = 0x7f07007f;
        public static int bg_call_gradient = 0x7f070080;
        public static int bg_decline_circle = 0x7f070081;
        public static int bg_decline_pill = 0x7f070082;
        public static int bg_hint_pill = 0x7f070083;
        public static int bg_incoming_gradient = 0x7f070084;
        public static int chip_accent = 0x7f07008d;
        public static int chip_danger = 0x7f07008e;
        public static int chip_success = 0x7f07008f;
        public static int circle_accept = 0x7f070090;
        public static int circle_accept_glow = 0x7f070091;
        public static int circle_avatar = 0x7f070092;
        public static int circle_decline = 0x7f070093;
        public static int circle_decline_glow = 0x7f070094;
        public static int circle_snooze_glow = 0x7f070095;
        public static int glass_button = 0x7f0700ae;
        public static int glass_card = 0x7f0700af;
        public static int glass_card_strong = 0x7f0700b0;
        public static int glass_pill = 0x7f0700b1;
        public static int ic_add = 0x7f0700b4;
        public static int ic_back = 0x7f0700b6;
        public static int ic_bell = 0x7f0700b7;
        public static int ic_call = 0x7f0700b8;
        public static int ic_call_end = 0x7f0700bf;
        public static int ic_check = 0x7f0700c0;
        public static int ic_history = 0x7f0700c5;
        public static int ic_launcher_background = 0x7f0700c7;
        public static int ic_launcher_foreground = 0x7f0700c8;
        public static int ic_phone = 0x7f0700d1;
        public static int ic_settings = 0x7f0700d3;
        public static int ic_snooze = 0x7f0700d4;
        public static int ic_sync = 0x7f0700d5;
    }

    public static final class id {
        private id() {
        }

        public static int acceptButton = 0x7f080010;
        public static int addReminderButton = 0x7f080049;
        public static int alertBoth = 0x7f08004d;
        public static int alertRingtone = 0x7f08004e;
        public static int alertTypeGroup = 0x7f080050;
        public static int attemptChip = 0x7f08005c;
        public static int avatarGlow = 0x7f080064;
        public static int backButton = 0x7f080066;
        public static int banglaSwitch = 0x7f080067;
        public static int callTimeText = 0x7f080077;
        public static int centerBlock = 0x7f08007b;
        public static int centerEndCallButton = 0x7f08007d;
        public static int clearHistoryButton = 0x7f080088;
        public static int declineButton = 0x7f0800a3;
        public static int emptyText = 0x7f0800c7;
        public static int historyButton = 0x7f0800ee;
        public static int historyContainer = 0x7f0800ef;
        public static int incomingButtonsRow = 0x7f0800fe;
        public static int nameInput = 0x7f08014d;
        public static int pickDateButton = 0x7f080185;
        public static int pickTimeButton = 0x7f080186;
        public static int refreshHistoryButton = 0x7f080190;
        public static int regError = 0x7f080191;
        public static int regNumberInput = 0x7f080192;
        public static int regSecretInput = 0x7f080193;
        public static int regStartButton = 0x7f080194;
        public static int reminderTextInput = 0x7f080195;
        public static int reminderTitle = 0x7f080196;
        public static int retryGapsInput = 0x7f080199;
        public static int ringSecondsInput = 0x7f08019f;
        public static int saveReminderButton = 0x7f0801a2;
        public static int saveSettingsButton = 0x7f0801a3;
        public static int settingsButton = 0x7f0801bb;
        public static int snooze10 = 0x7f0801ca;
        public static int snooze15 = 0x7f0801cb;
        public static int snooze5 = 0x7f0801cc;
        public static int snoozeButton = 0x7f0801cd;
        public static int snoozeGroup = 0x7f0801ce;
        public static int startFastSyncButton = 0x7f0801dd;
        public static int statMissed = 0x7f0801e2;
        public static int statReceived = 0x7f0801e3;
        public static int statTotal = 0x7f0801e4;
        public static int statusBadge = 0x7f0801e7;
        public static int statusText = 0x7f0801e8;
        public static int statusTextMain = 0x7f0801e9;
        public static int stopFastSyncButton = 0x7f0801eb;
        public static int syncReminderButton = 0x7f0801f0;
        public static int testCallButton = 0x7f080201;
        public static int testVoiceButton = 0x7f080202;
        public static int topBlock = 0x7f080219;
        public static int ttsSwitch = 0x7f080228;
        public static int updateButton = 0x7f08022d;
        public static int updateChangelog = 0x7f08022e;
        public static int updateLaterButton = 0x7f08022f;
        public static int updateProgress = 0x7f080230;
        public static int updateProgressText = 0x7f080231;
        public static int updateTitle = 0x7f080232;
        public static int whenPreview = 0x7f080241;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_add_reminder = 0x7f0b001c;
        public static int activity_call_history = 0x7f0b001d;
        public static int activity_incoming_call = 0x7f0b001e;
        public static int activity_main = 0x7f0b001f;
        public static int activity_registration = 0x7f0b0020;
        public static int activity_settings = 0x7f0b0021;
        public static int activity_update = 0x7f0b0022;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100046;
        public static int google_api_key = 0x7f100047;
        public static int google_app_id = 0x7f100048;
        public static int google_crash_reporting_api_key = 0x7f100049;
        public static int google_storage_bucket = 0x7f10004a;
        public static int home_subtitle = 0x7f10004c;
        public static int home_title = 0x7f10004d;
        public static int project_id = 0x7f1000c0;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_AiReminderCall = 0x7f11004a;
        public static int GlassButton = 0x7f110126;
        public static int Theme_AiReminderCall = 0x7f110251;
        public static int Theme_AiReminderCall_Call = 0x7f110252;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
    }
}

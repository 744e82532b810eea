package com.syritor.assistant;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165338;
        public static int bg_card = 2131165306;
        public static int bg_card_selected = 2131165307;
        public static int bg_brand_badge = 2131165305;
        public static int bg_nav_bar = 2131165312;
        public static int bg_nav_pill_active = 2131165313;
        public static int bg_nav_pill_idle = 2131165314;
        public static int bg_dialog_sheet = 2131165308;
        public static int bg_input = 2131165311;
        public static int bg_floating_pill = 2131165310;
        public static int bg_floating = 2131165309;
    }

    public static final class color {
        private color() {}
        public static int primary = 2131034869;
        public static int primary_dark = 2131034870;
        public static int primary_tint = 2131034879;
        public static int text_primary = 2131034895;
        public static int text_secondary = 2131034896;
        public static int text_muted = 2131034893;
        public static int text_on_bright = 2131034894;
        public static int bg_dark = 2131034148;
        public static int card_dark = 2131034159;
        public static int card_dark_2 = 2131034160;
        public static int accent_red = 2131034140;
        public static int accent_green = 2131034137;
        public static int accent_warn = 2131034141;
        public static int surface_stroke = 2131034886;
    }

    public static final class anim {
        private anim() {}
        public static int slide_in_right = 2130772013;
        public static int slide_out_left = 2130772014;
        public static int slide_in_left = 2130772012;
        public static int slide_out_right = 2130772015;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
        public static int accessibility_service_label = 2131689500;
        public static int accessibility_service_desc = 2131689499;
    }

    public static final class xml {
        private xml() {}
        public static int douyin_accessibility_config = 2131886080;
        public static int file_paths = 2131886081;
    }

    public static final class style {
        private style() {}
        public static int Theme_SyriTorAssistant = 2131755636;
        public static int Widget_SyriTor_Button = 2131756135;
        public static int ThemeOverlay_SyriTor_Dialog = 2131755751;
    }

    public static final class id {
        private id() {}
        public static int navTabLive = 2131231103;
        public static int navTabVoice = 2131231106;
        public static int navTabVideo = 2131231105;
        public static int navTabProfile = 2131231104;
        public static int tabLiveView = 2131231235;
        public static int tabVoiceView = 2131231239;
        public static int tabVideoView = 2131231238;
        public static int tabProfileView = 2131231237;
        // Login
        public static int etServerUrl = 2131230967;
        public static int etAccount = 2131230959;
        public static int etPassword = 2131230966;
        public static int btnLogin = 2131230838;
        public static int tvLoginStatus = 2131231297;
        // Main / 直播 tab
        public static int tvLiveHeaderStore = 2131231296;
        public static int tvLiveExpireDate = 2131231295;
        public static int btnRefreshTop = 2131230856;
        public static int tvSlotLiveBadge = 2131231312;
        public static int tvFloatStatus = 2131231293;
        public static int tvFloatQuota = 2131231292;
        public static int btnFloatSkip = 2131230834;
        public static int btnFloatPause = 2131230832;
        public static int btnFloatStop = 2131230835;
        public static int btnFloatFold = 2131230831;
        public static int tvPermAcc = 2131231299;
        public static int btnPermAcc = 2131230847;
        public static int tvPermMic = 2131231301;
        public static int btnPermMic = 2131230848;
        public static int tvPermOverlay = 2131231302;
        public static int btnPermOverlay = 2131230849;
        public static int cbAudioDedup = 2131230877;
        public static int etIgnoredNicknames = 2131230965;
        public static int cbEnableReply = 2131230878;
        public static int cbEnableWelcome = 2131230880;
        public static int cbEnableTime = 2131230879;
        public static int etWelcomes = 2131230973;
        public static int btnExpandWelcomes = 2131230830;
        public static int etIdles = 2131230964;
        public static int btnExpandIdles = 2131230828;
        public static int btnTestEnter = 2131230860;
        public static int btnTestIdle = 2131230861;
        public static int etTaskScript = 2131230969;
        public static int btnExpandScript = 2131230829;
        public static int tvTestLog = 2131231322;
        // Voice tab
        public static int tvVoiceActive = 2131231326;
        public static int btnOpenVoices = 2131230846;
        public static int tvSlotUsed = 2131231313;
        public static int tvSlotExpire = 2131231311;
        public static int tvCloneStatus = 2131231289;
        public static int etCloneName = 2131230960;
        public static int btnPickAssistVoice = 2131230850;
        public static int btnPickHostVoice = 2131230851;
        public static int btnPickPlayMode = 2131230852;
        public static int tvPlayModeLabel = 2131231303;
        public static int cbRotateVoices = 2131230881;
        public static int btnPickRotateVoices = 2131230853;
        public static int tvAssistVoiceName = 2131231288;
        public static int tvHostVoiceName = 2131231294;
        public static int tvRotateVoicesLabel = 2131231308;
        public static int btnUploadClone = 2131230863;
        public static int btnPrewarmLocal = 2131230854;
        public static int llVoiceList = 2131231042;
        public static int svTaskDetail = 2131231234;
        // Task list
        public static int tvTaskQuotaLine = 2131231320;
        public static int tvTaskStatusTip = 2131231321;
        public static int btnAiGenerate = 2131230818;
        public static int btnCreateTask = 2131230826;
        public static int llTaskList = 2131231040;
        // Task detail
        public static int btnBackTask = 2131230822;
        public static int tvTaskHeaderTitle = 2131231319;
        public static int btnSaveTaskTop = 2131230858;
        public static int etGenStoreName = 2131230963;
        public static int etGenAddress = 2131230961;
        public static int etGenProducts = 2131230962;
        public static int btnAiWriteLong = 2131230820;
        public static int btnAiRewriteLong = 2131230819;
        public static int etTaskTitle = 2131230970;
        public static int etTaskProductDesc = 2131230968;
        public static int btnExpandDesc = 2131230827;
        public static int btnStartTaskLive = 2131230859;
        // Video tab
        public static int tvVidTaskLabel = 2131231325;
        public static int btnVidPickTask = 2131230867;
        public static int btnVidPickVoice = 2131230868;
        public static int btnVidPickStyle = 2131230866;
        public static int tvVidClipsStatus = 2131231324;
        public static int btnVidSelectFiles = 2131230871;
        public static int btnVidSelectClips = 2131230870;
        public static int btnVidClearClips = 2131230864;
        public static int etVidBadge = 2131230971;
        public static int etVidTitle = 2131230972;
        public static int btnVidRefresh = 2131230869;
        public static int btnVidGenerate = 2131230865;
        public static int llVideoProjects = 2131231041;
        // Profile tab
        public static int tvProfileStoreName = 2131231307;
        public static int tvProfileAccount = 2131231304;
        public static int tvProfileServerUrl = 2131231306;
        public static int tvProfileBalance = 2131231305;
        public static int btnOpenRecharge = 2131230842;
        public static int btnOpenRedeemCard = 2131230843;
        public static int btnOpenOrders = 2131230841;
        public static int btnOpenScripts = 2131230844;
        public static int btnOpenTutorial = 2131230845;
        public static int btnChangeServerUrl = 2131230824;
        public static int btnOpenMembership = 2131230840;
        public static int btnLogout = 2131230839;
        // Script sub-page (ScriptActivity)
        public static int btnBackScript = 2131230821;
        public static int tvScriptCounter = 2131231309;
        public static int btnCopyScript = 2131230825;
        public static int btnSaveScripts = 2131230857;
        public static int tvScriptStatus = 2131231310;
        public static int btnForceStop = 2131230836;
        public static int btnTestQa = 2131230862;
        // Voice sub-page (VoiceActivity)
        public static int btnBackVoice = 2131230823;
        public static int btnRecordToggle = 2131230855;
        // 浮窗折叠态
        public static int floatingRoot = 2131230993;
        public static int floatingHeader = 2131230991;
        public static int floatingExpandedCard = 2131230990;
        public static int floatingMiniPill = 2131230992;
        public static int tvMiniLabel = 2131231298;
        public static int btnFloatQuick1 = 2131230833;
        public static int tvFloatLastEvent = 2131231290;
        public static int tvFloatLastReply = 2131231291;
        // 权限引导 banner
        public static int llPermWarningBanner = 2131231039;
        public static int tvPermBannerText = 2131231300;
        public static int btnGoPermGuide = 2131230837;
        // Profile 店铺数据 2x2
        public static int tvTotalHours = 2131231323;
        public static int tvStatAcc = 2131231314;
        public static int tvStatReply = 2131231317;
        public static int tvStatDuration = 2131231316;
        public static int tvStatComment = 2131231315;
        public static int tvStatWelcome = 2131231318;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427357;
        public static int view_floating_panel = 2131427440;
        public static int activity_login = 2131427356;
        public static int activity_task_detail = 2131427359;
        public static int activity_script = 2131427358;
        public static int activity_voice = 2131427360;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
}

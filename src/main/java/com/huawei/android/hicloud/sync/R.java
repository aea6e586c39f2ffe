package com.huawei.android.hicloud.sync;

public final class R {
    /**
     * Generated resource ids. The values must match the packaged resource table.
     */
    public static final class drawable {

        public static final int cancel_download = 2130968577;

        public static final int cancel_download9 = 2130968578;
    }

    /**
     * Generated view ids. The values must match the ids in the packaged layouts.
     */
    public static final class id {

        public static final int cancel_download = 2131034162;

        public static final int up_hisync_dialog_content_tip = 2131034244;

        public static final int up_hisync_download_dialog_content = 2131034245;

        public static final int up_hisync_download_dialog_progress = 2131034246;

        public static final int up_hisync_download_dialog_progress_text = 2131034247;
    }

    /**
     * Generated layout ids. The values must match the packaged resource table.
     */
    public static final class layout {

        public static final int up_hisync_dialog = 2131165193;

        public static final int up_hisync_download_dialog = 2131165194;
    }

    /**
     * Generated string resource ids. Because these are static final ints, the compiler copies their
     * values into calling code. A changed value takes effect there only after those callers are
     * recompiled.
     */
    public static final class string {

        public static final int application_sign = 2131296261;

        public static final int hi_cloud_sign = 2131296270;

        public static final int hisync_sdk_Emotion_GB = 2131296272;

        public static final int hisync_sdk_Emotion_KB = 2131296273;

        public static final int hisync_sdk_Emotion_MB = 2131296274;

        public static final int hisync_sdk_Emotion_TB = 2131296276;

        public static final int hisync_sdk_cloud_app_name = 2131296277;

        public static final int hisync_sdk_download_app_fail = 2131296278;

        public static final int hisync_sdk_download_cancle_alert = 2131296279;

        public static final int hisync_sdk_download_stop_btn = 2131296280;

        public static final int hisync_sdk_install_cancle = 2131296281;

        public static final int hisync_sdk_progress_show = 2131296282;

        public static final int hisync_sdk_server_error = 2131296283;

        public static final int up_hisync_dialog_btn_cancel = 2131296327;

        public static final int up_hisync_dialog_btn_install = 2131296328;

        public static final int up_hisync_dialog_content_tip = 2131296330;

        public static final int up_hisync_download_dialog = 2131296331;
    }

    /**
     * Generated xml resource ids. The values must match the packaged resource table.
     */
    public static final class xml {

        public static final int application_sign = 2131492864;

        public static final int hi_cloud_sign = 2131492865;
    }
}

package com.huawei.android.hicloud.sync;

/**
 * Generated view ids. The values must match the ids in the packaged layouts.
 */
public final class R$id {

    public static final int cancel_download = 2131034162;

    public static final int up_hisync_dialog_content_tip = 2131034244;

    public static final int up_hisync_download_dialog_content = 2131034245;

    public static final int up_hisync_download_dialog_progress = 2131034246;

    public static final int up_hisync_download_dialog_progress_text = 2131034247;
}

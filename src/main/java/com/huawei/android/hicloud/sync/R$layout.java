package com.huawei.android.hicloud.sync;

/**
 * Generated layout ids. The values must match the packaged resource table.
 */
public final class R$layout {

    public static final int up_hisync_dialog = 2131165193;

    public static final int up_hisync_download_dialog = 2131165194;
}

package com.huawei.android.hicloud.sync;

/**
 * Generated resource ids. The values must match the packaged resource table.
 */
public final class R$drawable {

    public static final int cancel_download = 2130968577;

    public static final int cancel_download9 = 2130968578;
}

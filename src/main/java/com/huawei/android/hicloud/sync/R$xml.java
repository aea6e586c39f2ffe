package com.huawei.android.hicloud.sync;

/**
 * Generated xml resource ids. The values must match the packaged resource table.
 */
public final class R$xml {

    public static final int application_sign = 2131492864;

    public static final int hi_cloud_sign = 2131492865;
}

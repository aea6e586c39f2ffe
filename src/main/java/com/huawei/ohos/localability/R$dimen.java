package com.huawei.ohos.localability;

/**
 * Dimension resource ID. Its value must match the packaged resource table.
 */
public final class R$dimen {
    public static final int interwork_16_dp = 2130903208;
}

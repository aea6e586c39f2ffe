package com.huawei.ohos.localability;

/**
 * Drawable resource ID. Its value must match the packaged resource table.
 */
public final class R$drawable {
    public static final int default_tapped_icon = 2130968579;
}

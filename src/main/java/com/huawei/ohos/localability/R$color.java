package com.huawei.ohos.localability;

/**
 * Colour resource IDs. Values must match the packaged resource table.
 */
public final class R$color {
    public static final int emui_functional_blue = 2130837749;
    public static final int emui_text_primary = 2130837847;
}

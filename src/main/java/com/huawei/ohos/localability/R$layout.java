package com.huawei.ohos.localability;

/**
 * Layout resource IDs. Values must match the packaged resource table.
 */
public final class R$layout {
    public static final int remind_update_dialog = 2131165191;
    public static final int taped_dialog = 2131165192;
}

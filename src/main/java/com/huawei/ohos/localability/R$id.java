package com.huawei.ohos.localability;

/**
 * View IDs for the dialog layouts. Each value must equal the ID assigned in the packaged resource
 * table, or view lookups return nothing.
 */
public final class R$id {
    public static final int button_cancel = 2131034157;
    public static final int button_error_cancel = 2131034158;
    public static final int button_error_confirm = 2131034159;
    public static final int button_open = 2131034160;
    public static final int dialog_description = 2131034172;
    public static final int dialog_error_layout = 2131034174;
    public static final int dialog_error_reason = 2131034175;
    public static final int dialog_icon = 2131034177;
    public static final int dialog_outer_layout = 2131034178;
    public static final int dialog_tapped_layout = 2131034179;
    public static final int dialog_title = 2131034180;
    public static final int dialog_update_remind_layout = 2131034181;
    public static final int text_bundle_name = 2131034232;
    public static final int text_bundle_size_label = 2131034233;
    public static final int text_bundle_version_label = 2131034234;
    public static final int text_update_user_agreement = 2131034235;
    public static final int waiting_layout = 2131034251;
}

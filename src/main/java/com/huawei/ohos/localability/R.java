package com.huawei.ohos.localability;

public final class R {
    /**
     * Colour resource IDs. Values must match the packaged resource table.
     */
    public static final class color {
        public static final int emui_functional_blue = 2130837749;
        public static final int emui_text_primary = 2130837847;
    }

    /**
     * Dimension resource ID. Its value must match the packaged resource table.
     */
    public static final class dimen {
        public static final int interwork_16_dp = 2130903208;
    }

    /**
     * Drawable resource ID. Its value must match the packaged resource table.
     */
    public static final class drawable {
        public static final int default_tapped_icon = 2130968579;
    }

    /**
     * View IDs for the dialog layouts. Each value must equal the ID assigned in the packaged
     * resource table, or view lookups return nothing.
     */
    public static final class id {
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

    /**
     * Layout resource IDs. Values must match the packaged resource table.
     */
    public static final class layout {
        public static final int remind_update_dialog = 2131165191;
        public static final int taped_dialog = 2131165192;
    }

    /**
     * String resource IDs. Values must equal the packaged resource table's entries. Field names
     * must match resource names exactly, since by-name lookups compare the exact spelling. IDs
     * follow string order of names, so permission_list_10 and _11 (…297, …298) sit before
     * permission_list_2 (…299).
     */
    public static final class string {
        public static final int alert_info_1 = 2131296257;
        public static final int alert_info_3 = 2131296258;
        public static final int alert_info_connect = 2131296259;
        public static final int bundle_size = 2131296262;
        public static final int bundle_version = 2131296263;
        public static final int download_failed_error_info = 2131296266;
        public static final int emui_text_font_family_medium = 2131296267;
        public static final int network_connect_1 = 2131296289;
        public static final int network_connect_2 = 2131296290;
        public static final int other_error_info = 2131296291;
        public static final int permission_calender = 2131296292;
        public static final int permission_calllog = 2131296293;
        public static final int permission_camera = 2131296294;
        public static final int permission_contacts = 2131296295;
        public static final int permission_list_1 = 2131296296;
        public static final int permission_list_10 = 2131296297;
        public static final int permission_list_11 = 2131296298;
        public static final int permission_list_2 = 2131296299;
        public static final int permission_list_3 = 2131296300;
        public static final int permission_list_4 = 2131296301;
        public static final int permission_list_5 = 2131296302;
        public static final int permission_list_6 = 2131296303;
        public static final int permission_list_7 = 2131296304;
        public static final int permission_list_8 = 2131296305;
        public static final int permission_list_9 = 2131296306;
        public static final int permission_location = 2131296307;
        public static final int permission_message = 2131296308;
        public static final int permission_mircophone = 2131296309;
        public static final int permission_phone = 2131296310;
        public static final int permission_phone_answer = 2131296311;
        public static final int permission_phone_call = 2131296312;
        public static final int permission_phone_continue = 2131296313;
        public static final int permission_phone_read_info = 2131296314;
        public static final int permission_physical = 2131296315;
        public static final int permission_sensors = 2131296318;
        public static final int permission_storage = 2131296319;
        public static final int permission_voicemail = 2131296320;
        public static final int phone_permission_list_1 = 2131296321;
        public static final int phone_permission_list_2 = 2131296322;
        public static final int phone_permission_list_3 = 2131296323;
        public static final int phone_permission_list_4 = 2131296324;
        public static final int phone_permission_list_5 = 2131296325;
        public static final int update_user_agreement = 2131296335;
    }
}

package com.huawei.contacts.synctodevice.utils;

import android.content.Context;

import com.huawei.contacts.sync.hicall.HiCallUtils;

import org.json.JSONObject;

public class ContactUtils {
    /**
     * @return the contacts config the call app keeps beside its HiCall status, or null when it has none
     */
    public static JSONObject buildContactConfig(Context context) {
        return HiCallUtils.readPhoneStatus(context, "contacts_config");
    }
}

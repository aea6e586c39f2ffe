/*
 * Decides whether contacts sync is switched on. getSyncStatus prefers the "contactsSwitch" value
 * from KvManagerSingleton, where only the integer 1 means on. An empty or non-numeric value falls
 * back to a flag in device-protected shared preferences, and saveSwitchStatus writes that flag.
 */
package com.huawei.contacts.syncbywatchkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.synctodevice.KvManagerSingleton;

public class SwitchStatusUtils {

    /**
     * Read once when the class loads, so a later change to the property is not seen by this
     * process.
     */
    private static final String LANGUAGE = SystemPropertiesEx.get("ro.product.locale.region", "");

    /**
     * Sync switch
     *
     * @param context context
     * @return boolean
     */
    public static boolean getSyncStatus(Context context) {
        if (context == null) {
            return false;
        }
        boolean status = false;
        String contactsSwitch = KvManagerSingleton.getInstance().getData("contactsSwitch");
        if (!TextUtils.isEmpty(contactsSwitch)) {
            try {
                // "1" gives true, and "0" or "2" gives false. Text such as "on" throws here and
                // falls back to the saved flag.
                status = Integer.parseInt(contactsSwitch) == 1;
            } catch (NumberFormatException e) {
                status = getSavedSwitchStatus(context);
                HwLog.i("Utils", "hexToBytes NumberFormat error");
            }
        } else {
            status = getSavedSwitchStatus(context);
            HwLog.i("Utils", "isChina version :" + status);
        }
        return status;
    }

    private static boolean getSavedSwitchStatus(Context context) {
        if (context == null) {
            return false;
        }
        HwLog.i("Utils", "LANGUAGE :" + LANGUAGE);
        // Device-protected storage can be read before the user unlocks the device, so the flag is
        // available early after boot.
        Context directContext = context.createDeviceProtectedStorageContext();
        SharedPreferences prefer = directContext.getSharedPreferences("contact_sync_preference",
                Context.MODE_PRIVATE);
        // With nothing saved, the switch defaults to on only when the region property equals "CN",
        // ignoring case. It is off everywhere else, including when the property is empty.
        if ("CN".equalsIgnoreCase(LANGUAGE)) {
            return  prefer.getBoolean("contacts_sync_switch_status", true);
        } else {
            return prefer.getBoolean("contacts_sync_switch_status", false);
        }
    }

    /**
     * Saves the switch status to the local preferences
     *
     * @param status status
     * @param context context
     */
    public static void saveSwitchStatus(boolean status, Context context) {
        if (context == null) {
            return;
        }
        // Writes the same device-protected file and key that getSavedSwitchStatus reads. commit writes
        // synchronously.
        Context directContext = context.createDeviceProtectedStorageContext();
        SharedPreferences shareRef = directContext.
                getSharedPreferences("contact_sync_preference"
                        , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareRef.edit();
        editor.putBoolean("contacts_sync_switch_status", status);
        editor.commit();
    }
}

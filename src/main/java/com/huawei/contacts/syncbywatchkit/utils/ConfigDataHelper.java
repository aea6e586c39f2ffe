/*
 * Applies synced settings: map keys 1 and 3 give the call-status and contacts-config strings, and
 * key 2 gives a JSON array of profile contacts. Both config strings go to device-protected
 * SharedPreferences and then to row id 1 of the phone_status provider. If no resolver exists, or
 * if that write throws, the strings are cached in static fields and pushed through the
 * IHiCallStatusSync binder, with a bind to the remote ability first when no binder is held.
 */
package com.huawei.contacts.syncbywatchkit.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.contacts.sync.DataHelper;
import com.huawei.contacts.sync.utils.ExceptionParser;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.hicaas.aidl.IHiCallStatusSync;
import com.huawei.ohos.localability.AbilityUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigDataHelper {
    /**
     * These cached values are what syncConfig sends. They are set before binding starts because
     * onServiceConnected runs later and reads them.
     */
    private static String sContactsConfig;
    private static String sHiCallStatus;
    /**
     * Null until a connection succeeds, and null again after a disconnect, so the next fallback
     * binds again.
     */
    private static IHiCallStatusSync sHiCallStatusSync;
    /**
     * True while the provider write has not succeeded. It is set to true at the start of each sync
     * and cleared only when update returns without throwing.
     */
    private static boolean sNeedConnectMeetime = true;
    private static ServiceConnection sMeetimeAbilityConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            HwLog.i("ConfigDataHelper", "HiCallStatus_Sync#onServiceConnected() enter.");
            ConfigDataHelper.sHiCallStatusSync = IHiCallStatusSync.Stub.asInterface(binder);
            if (ConfigDataHelper.sHiCallStatusSync == null) {
                HwLog.w("ConfigDataHelper", "HiCallStatus_Sync#onServiceConnected(), sHiCallStatusSync is null.");
            } else {
                // Binding is asynchronous, so a deferred push is completed here rather than by the
                // caller.
                ConfigDataHelper.syncConfig();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            HwLog.i("ConfigDataHelper", "HiCallConfig_Sync#onServiceDisconnected(), enter.");
            ConfigDataHelper.sHiCallStatusSync = null;
        }
    };

    /**
     * A missing key yields null. Null or empty config strings together skip the config step, and a
     * null or empty profile string deletes all profile raw contacts.
     */
    public static void handleConfigSync(Context context, Map<Integer, String> result, DataHelper dataHelper) {
        syncHiCallAndConfigDataToLocal(context, result.get(1), result.get(3));
        syncProfileDataToLocal(context, result.get(2), dataHelper);
    }

    public static void syncHiCallAndConfigDataToLocal(Context context, String hiCallStatus, String contactsConfig) {
        String tag = "ConfigDataHelper";
        if (HwLog.IS_HWFLOW) {
            HwLog.i(tag, "sync hiCallStatus is " + (!TextUtils.isEmpty(hiCallStatus)));
        }
        // Runs when at least one string has content. Both strings are then written, even if one of
        // them is empty.
        if (!StringUtil.isNullOrEmpty(hiCallStatus) || !StringUtil.isNullOrEmpty(contactsConfig)) {
            // Device-protected storage can be read before the user first unlocks the device.
            Context deviceContext = context.createDeviceProtectedStorageContext();
            SharedPreferences pref = deviceContext.getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE);
            pref.edit().putString("hicall_status", hiCallStatus).apply();
            pref.edit().putString("contacts_config", contactsConfig).apply();
            // Set again on every call, so a success from an earlier sync cannot suppress this
            // call's fallback.
            sNeedConnectMeetime = true;
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                HwLog.e(tag, "sync hiCallStatus resolver is null");
                handleSyncConfigToLocalFail(context, hiCallStatus, contactsConfig);
                return;
            }
            Uri uri = Uri.parse("content://com.huawei.meetime.hicall/phone_status");
            try {
                ContentValues values = new ContentValues();
                values.put("hicall_status", hiCallStatus);
                values.put("contacts_config", contactsConfig);
                if (values.size() > 0) {
                    // The count of changed rows is not read, so an update that matches no row
                    // still clears the flag below.
                    resolver.update(uri, values, "id=?", new String[]{"1"});
                }
                sNeedConnectMeetime = false;
            } catch (SQLException e) {
                HwLog.e(tag, "[syncHiCallStatusToLocal] " + ExceptionParser.getExceptionTag("SQLException"));
            } catch (SecurityException e) {
                HwLog.e(tag, "[syncHiCallStatusToLocal] " + ExceptionParser.getExceptionTag("SecurityException"));
            } catch (IllegalStateException e) {
                HwLog.e(tag, "[syncHiCallStatusToLocal] " + ExceptionParser.getExceptionTag("IllegalStateException"));
            } catch (IllegalArgumentException e) {
                HwLog.e(tag, "JsonException or URI IS UNKNOWN");
            } catch (Exception e) {
                HwLog.e(tag, "Exception of meetime update ");
            } finally {
                // Runs after success and failure alike, and the flag decides what happens. For
                // example, if update throws SecurityException, the flag stays true, so the strings
                // are cached and sent over the binder.
                handleSyncConfigToLocalFail(context, hiCallStatus, contactsConfig);
            }
        }
    }

    /**
     * Acts only while sNeedConnectMeetime is true. With a binder already held, the push happens at
     * once; otherwise it waits for the connection callback.
     */
    private static void handleSyncConfigToLocalFail(Context context, String hiCallStatus, String contactsConfig) {
        HwLog.i("ConfigDataHelper", "HiCallStatus_Sync#whether need connect remote service for HiCall Config: " + sNeedConnectMeetime);
        if (sNeedConnectMeetime) {
            sHiCallStatus = hiCallStatus;
            sContactsConfig = contactsConfig;
            if (sHiCallStatusSync == null) {
                connectRemoteAbility(context);
            } else {
                syncConfig();
            }
        }
    }

    /**
     * Binds by explicit component. Failures are only logged, so nothing is sent until a later sync
     * tries again.
     */
    private static void connectRemoteAbility(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.ohos.meetime", "com.huawei.ohos.meetime.hiservice.HiCallStatusSyncAbility"));
        try {
            HwLog.i("ConfigDataHelper", "HiCallStatus_Sync#connectAbility is success: " + AbilityUtils.connectAbility(context, intent, sMeetimeAbilityConnection));
        } catch (IllegalArgumentException e) {
            HwLog.e("ConfigDataHelper", "HiCallStatus_Sync#ability not exit.");
        } catch (Exception e) {
            HwLog.e("ConfigDataHelper", "HiCallStatus_Sync#Fail.");
        }
    }

    /**
     * Sends the contacts config first and the call status second. Remote errors are logged and
     * dropped, with no retry.
     */
    private static void syncConfig() {
        if (sHiCallStatusSync == null) {
            HwLog.w("ConfigDataHelper", "HiCallStatus_Sync#syncConfig(), sHiCallStatusSync not init.");
            return;
        }
        try {
            HwLog.i("ConfigDataHelper", "HiCallStatus_Sync#syncConfig(), enter.");
            sHiCallStatusSync.syncConfig(sContactsConfig, sHiCallStatus);
        } catch (RemoteException e) {
            HwLog.e("ConfigDataHelper", "HiCallStatus_Sync#HiCallStatusSync#syncConfig() fail for RemoteException.");
        } catch (Exception e) {
            HwLog.e("ConfigDataHelper", "HiCallStatus_Sync#HiCallStatusSync#syncConfig() fail.");
        }
    }

    /**
     * A non-empty string must parse as a JSON array before ProfileDataHelper receives it. If
     * parsing fails, the profile sync is skipped, and only JSONException is caught on that path.
     */
    public static void syncProfileDataToLocal(Context context, String contactStr, DataHelper dataHelper) {
        if (StringUtil.isNullOrEmpty(contactStr)) {
            try {
                dataHelper.deleteAllProfileRawContacts();
            } catch (SQLException e) {
                HwLog.e("ConfigDataHelper", "[syncProfileDataToLocal] " + ExceptionParser.getExceptionTag("SQLException"));
            } catch (SecurityException e) {
                HwLog.e("ConfigDataHelper", "[syncProfileDataToLocal] " + ExceptionParser.getExceptionTag("SecurityException"));
            } catch (Exception e) {
                HwLog.e("ConfigDataHelper", "[syncProfileDataToLocal] Exception");
            }
        } else {
            String tag = "ConfigDataHelper";
            if (HwLog.IS_HWFLOW) {
                HwLog.i(tag, "profile data size = " + contactStr.length());
            }
            try {
                ProfileDataHelper.syncProfileToLocal(context, new JSONArray(contactStr), dataHelper);
            } catch (JSONException e) {
                HwLog.e("ConfigDataHelper", "parse profile catch json exception.");
            }
        }
    }
}

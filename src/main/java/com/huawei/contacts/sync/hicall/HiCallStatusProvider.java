/*
 * Exposes two stored settings to other apps through ContentProvider.call. For the method name
 * get_hicall_status, it reads the hicall_status and contacts_config strings from the
 * device-protected contact_sync_preference preferences and returns them in a Bundle under the same
 * keys. Every other entry point is a stub returning null or 0, so callers reach the data only
 * through call.
 */
package com.huawei.contacts.sync.hicall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.huawei.contacts.sync.utils.HwLog;

/**
 * hicall status provider.
 *
 */
public class HiCallStatusProvider extends ContentProvider {
    private static final String TAG = "HiCallStatusProvider";

    private static final String KEY_HICALL_STATUS = "hicall_status";

    private static final String KEY_CONTACTS_CONFIG = "contacts_config";

    private static final String METHOD_GET_HICALL_STATUS = "get_hicall_status";

    @Override
    public Bundle call(
            String method, String arg, Bundle extras) {
        HwLog.i(TAG, "HiCallStatusProvider on call");
        // Created before the method check, so an unknown method name yields an empty, non-null
        // Bundle rather than null.
        Bundle result = new Bundle();
        if (METHOD_GET_HICALL_STATUS.equals(method)) {
            HwLog.i(TAG, "method " + method);
            // Device-protected storage can be read before the user first unlocks the device;
            // values are found here only if they were written through a device-protected context
            // as well.
            SharedPreferences preferences = getContext()
                    .createDeviceProtectedStorageContext()
                    .getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE);
            // Missing keys come back as empty strings, so callers cannot tell an absent value from
            // one stored as empty.
            String hiCallStatus = preferences.getString(KEY_HICALL_STATUS, "");
            String configStatus = preferences.getString(KEY_CONTACTS_CONFIG, "");
            result.putString(KEY_HICALL_STATUS, hiCallStatus);
            result.putString(KEY_CONTACTS_CONFIG, configStatus);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

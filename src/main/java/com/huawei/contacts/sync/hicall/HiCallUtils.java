package com.huawei.contacts.sync.hicall;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.huawei.contacts.sync.utils.HwLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the call app's phone status: one row (id 1) of its provider, whose columns hicall_status
 * and contacts_config each hold a JSON object text.
 */
public class HiCallUtils {
    private static final String TAG = "HiCallUtils";

    private static final Uri PHONE_STATUS_URI = Uri.parse("content://com.huawei.meetime.hicall/phone_status");

    public static Uri getHiCallUri() {
        return PHONE_STATUS_URI;
    }

    /**
     * The contacts config lives in the same row as the HiCall status.
     */
    public static Uri getContactConfigUri() {
        return PHONE_STATUS_URI;
    }

    /**
     * @return the HiCall status, empty when the call app has none
     */
    public static JSONObject buildHiCallStatus(Context context) {
        JSONObject hiCallStatus = readPhoneStatus(context, "hicall_status");
        return hiCallStatus == null ? new JSONObject() : hiCallStatus;
    }

    /**
     * @return the column of row 1 as JSON, or null when the row, the value or the provider is missing
     */
    public static JSONObject readPhoneStatus(Context context, String column) {
        try (Cursor cursor = context.getContentResolver().query(PHONE_STATUS_URI, new String[] {column},
                "id=?", new String[] {"1"}, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return new JSONObject(cursor.getString(0));
            }
        } catch (JSONException | SQLException | SecurityException | IllegalArgumentException e) {
            HwLog.e(TAG, "read " + column + " error");
        }
        return null;
    }
}

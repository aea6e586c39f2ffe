/*
 * Holds the column projection that both call log queries share.
 */
package com.huawei.contacts.sync.calllog;

import android.provider.CallLog;

/**
 * class CallLogSqlConstants
 */
public final class CallLogSqlConstants {
    /**
     * Cursor indexes follow this order: 0 is _ID, 1 NUMBER and 3 DATE form the row key, and 1 to
     * 19 are copied into JSON.
     */
    static String[] sCallLog = new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.NUMBER_PRESENTATION,
            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.FEATURES,
            CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, CallLog.Calls.PHONE_ACCOUNT_ID,
            CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.COUNTRY_ISO,
            CallLog.Calls.IS_READ, CallLog.Calls.GEOCODED_LOCATION, CallLog.Calls.CACHED_LOOKUP_URI,
            CallLog.Calls.CACHED_MATCHED_NUMBER, CallLog.Calls.CACHED_NORMALIZED_NUMBER,
            CallLog.Calls.CACHED_FORMATTED_NUMBER, CallLog.Calls.LAST_MODIFIED, CallLog.Calls.NEW};
}

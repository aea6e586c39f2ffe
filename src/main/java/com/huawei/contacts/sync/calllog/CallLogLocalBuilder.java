/*
 * Reads the Android call log through the content resolver and keys each row by its number and date
 * joined with "_". One path adds rows not yet in a caller-owned map to that map and to a list of
 * new keys, limited to a time window when a force-sync time is stored. The other path compares a
 * caller-held list of previously seen keys with the whole current call log, returns the keys that
 * are gone and then refreshes that list. Both queries use the projection in CallLogSqlConstants,
 * whose column order fixes the cursor indexes used here. Query and JSON errors are logged and
 * swallowed, so outputs keep whatever was added before the failure.
 */
package com.huawei.contacts.sync.calllog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.CallLog;

import com.huawei.contacts.sync.utils.HwLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class CallLogLocalBuilder
 */
public class CallLogLocalBuilder {
    /**
     * build local calllog
     *
     * @param context calllog context
     * @param localCallLogIds raw callLog_id list
     * @param callLogInfos calllog map
     */
    public static void buildLocalCallLog(Context context, List<String> localCallLogIds,
            Map<String, JSONObject> callLogInfos) {
        // Adds only rows whose key is not already in callLogInfos. Both callLogInfos and
        // localCallLogIds are filled in place, and existing entries are never overwritten.
        buildWithCallLog(context, true, localCallLogIds, callLogInfos);
    }

    /**
     * build delete local calllog
     *
     * @param context calllog context
     * @param ddsCallLogKeys raw callLog_id list
     * @return need delete callLog list
     */
    public static List<String> buildLocalDeleteCallLog(Context context, List<String> ddsCallLogKeys) {
        // Collects the keys from ddsCallLogKeys that the call log no longer holds. As a side
        // effect, ddsCallLogKeys is replaced with the current key list.
        List<String> callLogLocalDels = new ArrayList<>(10);
        getCallLogDelete(context, callLogLocalDels, ddsCallLogKeys);
        return callLogLocalDels;
    }

    /**
     * Queries the rows matching buildSelectionForData in the provider's default sort order and
     * adds each row whose key is absent from callLogInfos. The isBuilderNew argument is not read
     * here.
     */
    private static void buildWithCallLog(Context context, boolean isBuilderNew, List<String> callLogLocalNews,
                                         Map<String, JSONObject> callLogInfos) {
        String selection = buildSelectionForData(context);
        // Cursor indexes 1 and 3 are NUMBER and DATE in CallLogSqlConstants.sCallLog, so
        // reordering that projection changes every key built below.
        final int callNumber = 1;
        final int callDate = 3;
        try (Cursor callCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CallLogSqlConstants.sCallLog, selection, null,
                CallLog.Calls.DEFAULT_SORT_ORDER)) {
            if (callCursor == null) {
                HwLog.e("CalLogLocalBuilder", "cursor return null");
                return;
            }

            // An empty result leaves both outputs untouched.
            if (!callCursor.moveToFirst()) {
                return;
            }
            do {
                // For number "123" and date "456" the key is "123_456". Two calls with the same
                // number and the same date value share one key, so only the first row read is
                // kept.
                String logId = callCursor.getString(callNumber) + "_" + callCursor.getString(callDate);
                // The null check lets a caller prefill the map with known keys, so that only
                // unseen rows land in callLogLocalNews.
                if (callLogInfos.get(logId) == null) {//local add callLog
                    // A JSONException thrown while building this row ends the whole loop at the
                    // catch below, and rows already added stay in both outputs.
                    callLogInfos.put(logId, setCallLogFieldsWithCallLogCursor(callCursor));
                    callLogLocalNews.add(logId);
                }
            } while (callCursor.moveToNext());
        } catch (SQLiteException e) {
            HwLog.e("CalLogLocalBuilder", "SQLiteException");
        } catch (SecurityException e) {
            HwLog.e("CalLogLocalBuilder", "SecurityException");
        } catch (IllegalStateException ex) {
            HwLog.e("CalLogLocalBuilder", "IllegalStateException");
        } catch (JSONException e) {
            HwLog.e("CalLogLocalBuilder", "JsonException");
        }
    }

    /**
     * Without a stored force-sync time, which defaults to 0, no filter is applied. Otherwise rows
     * are limited to LAST_MODIFIED between that time and now. For a stored 1000 and a current time
     * of 5000, the text is "last_modified >= 1000 AND last_modified <= 5000".
     */
    private static String buildSelectionForData(Context context) {
        StringBuilder selection = new StringBuilder(1024);
        // Device-protected storage keeps these preferences readable before the user first unlocks
        // the device.
        SharedPreferences preferences = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE);
        long lastForceSyncTime = preferences.getLong("phone_call_log_last_force_sync_time", 0);
        if (lastForceSyncTime == 0) {
            return selection.toString();
        }

        // The upper bound is the wall clock when the selection is built, so rows modified after
        // this point are left for a later run.
        long curTimeMillis = new Date().getTime();
        selection.append(CallLog.Calls.LAST_MODIFIED).append(" >= ").append(lastForceSyncTime)
                .append(" AND ").append(CallLog.Calls.LAST_MODIFIED).append(" <= ").append(curTimeMillis);
        return selection.toString();
    }

    /**
     * Copies cursor columns 1 to 19 under fixed field names, each read with getString. Column 0,
     * the _ID, is not stored. The indexes must follow the order of CallLogSqlConstants.sCallLog.
     */
    private static JSONObject setCallLogFieldsWithCallLogCursor(Cursor callCursor) throws JSONException {
        JSONObject callLogFields = new JSONObject();
        callLogFields.put("NUMBER", callCursor.getString(1));
        callLogFields.put("NUMBER_PRESENTATION", callCursor.getString(2));
        callLogFields.put("DATE", callCursor.getString(3));
        callLogFields.put("DURATION", callCursor.getString(4));
        callLogFields.put("TYPE", callCursor.getString(5));
        callLogFields.put("FEATURES", callCursor.getString(6));
        callLogFields.put("PHONE_ACCOUNT_COMPONENT_NAME", callCursor.getString(7));
        callLogFields.put("PHONE_ACCOUNT_ID", callCursor.getString(8));
        callLogFields.put("CACHED_NAME", callCursor.getString(9));
        callLogFields.put("CACHED_NUMBER_TYPE", callCursor.getString(10));
        callLogFields.put("COUNTRY_ISO", callCursor.getString(11));
        callLogFields.put("IS_READ", callCursor.getString(12));
        callLogFields.put("GEOCODED_LOCATION", callCursor.getString(13));
        callLogFields.put("CACHED_LOOKUP_URI", callCursor.getString(14));
        callLogFields.put("CACHED_MATCHED_NUMBER", callCursor.getString(15));
        callLogFields.put("CACHED_NORMALIZED_NUMBER", callCursor.getString(16));
        callLogFields.put("CACHED_FORMATTED_NUMBER", callCursor.getString(17));
        callLogFields.put("LAST_MODIFIED", callCursor.getString(18));
        callLogFields.put("NEW", callCursor.getString(19));
        return callLogFields;
    }

    /**
     * Unlike buildWithCallLog, this reads the whole call log with no time filter, ordered by _id,
     * so a call outside the sync window is not reported as deleted.
     */
    private static void getCallLogDelete(Context context, List<String> callLogLocalDels, List<String> ddsCallLogKeys) {
        final int callNumber = 1;
        final int callDate = 3;
        try (Cursor callCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                CallLogSqlConstants.sCallLog, null, null, "_id")) {
            if (callCursor == null) {
                HwLog.e("CalLogLocalBuilder", "cursor return null");
                return;
            }
            // An empty table reports every published call deleted.
            List<String> callLogLocalAfters = new ArrayList<>();
            // Calling moveToNext from the initial position also handles an empty cursor, with no
            // moveToFirst needed.
            while (callCursor.moveToNext()) {
                String logId = callCursor.getString(callNumber) + "_" + callCursor.getString(callDate);

                callLogLocalAfters.add(logId);
            }

            // Each contains call scans the whole list, so the work grows with the product of both
            // sizes. For previous keys [a, b] and current keys [b, c], the result is [a] and the
            // snapshot becomes [b, c].
            for (int i = 0; i < ddsCallLogKeys.size(); i++) {
                if (!callLogLocalAfters.contains(ddsCallLogKeys.get(i))) {
                    callLogLocalDels.add(ddsCallLogKeys.get(i));
                }
            }
            // The snapshot is replaced only after a successful read, so the next call compares
            // against it. On an exception ddsCallLogKeys is left as it was.
            ddsCallLogKeys.clear();
            ddsCallLogKeys.addAll(callLogLocalAfters);

        } catch (SQLiteException e) {
            HwLog.e("CalLogLocalBuilder", "SQLiteException");
        } catch (SecurityException e) {
            HwLog.e("CalLogLocalBuilder", "SecurityException");
        } catch (IllegalStateException e) {
            HwLog.e("CalLogLocalBuilder", "IllegalStateException");
        }
    }
}

package com.huawei.contacts.sync.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.util.UUID;

/**
 * Cloud sync helper utility class.
 */
public class SyncHelper {
    private static final String TAG = "SyncHelper";

    private static final String KEY_SYNC_FIRST_TIME = "KEY_SYNC_FIRST_TIME";

    private static final String KEY_SYNC_IS_CLEAN = "KEY_SYNC_IS_CLEAN";

    private static final String DDS_SYNC_LAST_TIME = "dds_sync_last_time";

    private static final String DDS_SYNC_FIRST_TIME = "dds_sync_first_time";

    private static final Uri URI_DEBUG_INFO = Uri.withAppendedPath(
            ContactsContract.AUTHORITY_URI, "database_debug_info");

    /**
     * Sql statement composition enum.
     */
    public enum SqlWithValue {
        WITH_VALUE,

        WITH_VALUE_BACK_REFERENCE
    }

    /**
     * Contacts field fill status enum.
     */
    public enum FillStatus {
        /**
         * value fully filled.
         */
        WHOLE,

        /**
         * value partly filled.
         */
        NAME
    }

    /**
     * Contacts data transferred enum.
     */
    public enum Transferred {
        /**
         * no transferred.
         */
        NORMAL,

        /**
         * already transferred.
         */
        TRANSFERRED
    }

    /**
     * Contacts data encoded enum.
     */
    public enum Encode {
        /**
         * data is not encoded.
         */
        NORMAL,

        /**
         * data is encoded.
         */
        ENCODE
    }

    /**
     * Get UUID for RawContacts
     * @return result
     */
    public static String getUuid() {
        String uuid = UUID.randomUUID().toString();
        // UUID.toString() always gives 36 characters with dashes at indexes 8, 13, 18 and 23; any
        // other length yields "" instead of a mangled id.
        if (uuid.length() != 36) {
            HwLog.w(TAG, "[getUuid] uuid length = " + uuid.length());
            return "";
        }
        // Remove the '-' separators from the UUID
        StringBuilder newUuid = new StringBuilder(36);
        // The five groups are copied without dashes, so "123e4567-e89b-12d3-a456-426614174000"
        // becomes the 32-character "123e4567e89b12d3a456426614174000".
        newUuid.append(uuid.substring(0, 8));
        uuid = newUuid.append(uuid.substring(9, 13)).append(uuid.substring(14, 18))
                .append(uuid.substring(19, 23)).append(uuid.substring(24)).toString();
        return uuid;
    }

    /**
     * Check uuid is Invalid or not.
     * @param uuid rawContact uuid
     * @return true contact uuid is invalid, false valid
     */
    public static boolean isInvalidUuid(String uuid) {
        // Null, empty or longer than 64 characters is invalid, so the 32-character value from
        // getUuid passes.
        if (StringUtil.isNullOrEmpty(uuid) || uuid.length() > 64) {
            return true;
        }
        return false;
    }


    /**
     * Get contacts preference.
     * @param context The context.
     * @return SharedPreferences
     */
    public static SharedPreferences getSharePreference(Context context) {
        // Preferences live in device-protected storage, so these flags can be read before the user
        // first unlocks the device.
        return PreferenceManager.getDefaultSharedPreferences(context
                .createDeviceProtectedStorageContext());
    }

    /**
     * Set the sync first time.
     * @param context The context.
     * @param value to set
     */
    public static void markSyncFirstTime(Context context, boolean value) {
        getSharePreference(context).edit().putBoolean(KEY_SYNC_FIRST_TIME, value).apply();
    }

    /**
     * Is the sync first time.
     * @param context The context.
     * @return True if first time sync.
     */
    public static boolean isFirstSync(Context context) {
        // Defaults to true until markSyncFirstTime stores a value.
        return getSharePreference(context).getBoolean(KEY_SYNC_FIRST_TIME, true);
    }

    /**
     * Clean old data in the sync field, only clean once
     * @param context The context.
     */
    public static void cleanSyncEnv(Context context) {
        boolean hasClean = getSharePreference(context).getBoolean(KEY_SYNC_IS_CLEAN, false);
        if (!hasClean) {
            // The flag is written only after the clean returns. If the clean throws, the flag
            // stays false and the clean runs again on the next call.
            SqlHelper.cleanSyncField(context);
            getSharePreference(context).edit().putBoolean(KEY_SYNC_IS_CLEAN, true).apply();
        }
    }

    /**
     * Is multi equals.
     * @param src value to check.
     * @param dests values to compare.
     * @return true if dests equals src.
     */
    public static boolean isMultiEqualOr(int src, int... dests) {
        // A null array or an empty argument list matches nothing and returns false.
        if (dests == null) {
            return false;
        }
        for (int dest : dests) {
            if (src == dest) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the dds sync last time.
     * @param context The context.
     * @param value last time.
     */
    public static void setDdsSyncLastTime(Context context, long value) {
        getSharePreference(context).edit().putLong(DDS_SYNC_LAST_TIME, value).apply();

    }

    /**
     * check Whether the phone database is corrupt
     * @param context The context
     * @return true if corrupted
     */
    public static boolean isCorruptedForDataBase(Context context) {
        if (context == null) {
            HwLog.i(TAG, "context is null.");
            return true;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Every failure path below also returns true, so callers see any query error as a
            // corrupted database. The finally block closes the cursor on every return.
            cursor = resolver.query(URI_DEBUG_INFO, null, null, null, null);
            String value = "";
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("db_corrupted"));
            }
            // A missing row, a null value or an empty string counts as corrupted. A non-empty
            // value counts as corrupted only when it is exactly "true".
            if (!StringUtil.isNullOrEmpty(value)) {
                return value.equals("true");
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            HwLog.e(TAG, "getDatabaseCreatedTime parse value to long exception");
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "getDeletedRawContactsRecord IllegalArgumentException");
        } catch (SQLiteException e) {
            HwLog.e(TAG, "getDeletedRawContactsRecord exception");
        } catch (SecurityException e) {
            HwLog.e(TAG, "SecurityException: NO PERMISSIONS");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }


    /**
     * Get the dds sync last time.
     * @param context The context.
     * @return last time.
     */
    public static long getDdsSyncLastTime(Context context) {
        // Returns 0 if no time has been stored yet.
        return getSharePreference(context).getLong(DDS_SYNC_LAST_TIME, 0);
    }

    /**
     * Set the dds sync first time.
     * @param context The context.
     * @param value to set
     */
    public static void markDdsSyncFirstTime(Context context, boolean value) {
        getSharePreference(context).edit().putBoolean(DDS_SYNC_FIRST_TIME, value).apply();
    }

    /**
     * Is the dds sync first time.
     * @param context The context.
     * @return True if first time sync.
     */
    public static boolean isDdsFirstSync(Context context) {
        // Defaults to true until markDdsSyncFirstTime stores a value.
        return getSharePreference(context).getBoolean(DDS_SYNC_FIRST_TIME, true);
    }
}

/*
 * Sends sync logging to android.util.Log under the single tag "ContactsSync", with the caller's
 * tag put in front of each message. Debug and info output are switched on by system properties
 * that are read once when the class loads. Warnings and errors are always written. dumpLocalInfo
 * runs three content-resolver counts, over raw contacts and over the recycle table, each filtered
 * by the configured account value. It writes them at info level, so it prints nothing unless the
 * flow flag is on.
 */
package com.huawei.contacts.sync.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract;
import android.util.Log;

import com.huawei.contacts.hwsdk.SystemPropertiesF;
import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;

public final class HwLog {
    /**
     * Both flags are evaluated once during static initialisation, so a property changed later only
     * takes effect after the class is loaded again in a new process.
     */
    public static final boolean IS_HWDBG = getDebugFlags();
    public static final boolean IS_HWFLOW = getFlowFlags();

    /**
     * When IS_HWDBG is false the output is dropped, but the caller has already built the message
     * string, because Java evaluates arguments before the call.
     */
    public static void d(String tag, String msg) {
        if (IS_HWDBG) {
            Log.d("ContactsSync", tag + " " + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (IS_HWFLOW) {
            Log.i("ContactsSync", tag + " " + msg);
        }
    }

    /**
     * Warnings and errors ignore both flags, so they are logged on every build.
     */
    public static void w(String tag, String msg) {
        Log.w("ContactsSync", tag + " " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e("ContactsSync", tag + " " + msg);
    }

    private static boolean getDebugFlags() {
        // Debug output is on when ro.config.hw_log is set. It is also on when module logging is
        // set and the tag "CSP" is loggable at level Log.DEBUG.
        return SystemPropertiesF.getBoolean("ro.config.hw_log", false) || (SystemPropertiesF.getBoolean("ro.config.hw_module_log", false) && Log.isLoggable("CSP", Log.DEBUG));
    }

    private static boolean getFlowFlags() {
        // Flow output is on when module logging is set. It is also on when the build is debuggable
        // or the debug property is on, and "CSP" is loggable at level Log.INFO.
        return SystemPropertiesF.getBoolean("ro.config.hw_module_log", false) || ((SystemPropertiesF.getBoolean("ro.debuggable", false) || SystemPropertiesF.getBoolean("persist.sys.huawei.debug.on", false)) && Log.isLoggable("CSP", Log.INFO));
    }

    /**
     * Writes two info lines. The first splits normal raw contacts into dirty=1 and dirty=0 counts.
     * The second gives the dirty recycle rows and then the rest, which is the total from
     * getRecycleRawContactSize minus the dirty count. For example, 10 recycle rows with a date and
     * 3 dirty ones print "3, 7". A failed query counts as 0.
     */
    public static void dumpLocalInfo(String tag, Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Local normal raw contacts: ");
        sb.append(getNormalRawContactSizeDependOnDirty(context, "1"));
        sb.append(", ");
        sb.append(getNormalRawContactSizeDependOnDirty(context, "0"));
        i(tag, sb.toString());
        int recycleDirtyCount = getRecycleRawContactSizeDependOnDirty(context, "1");
        i(tag, "Local recycle raw contacts: " + recycleDirtyCount + ", " + (getRecycleRawContactSize(context) - recycleDirtyCount));
    }

    /**
     * Counts rows with the cursor's getCount over a projection of _id only. The two selection
     * arguments bind in order: the account value to the first placeholder, then the dirty value.
     * Returns 0 when the resolver returns a null cursor or throws, and the cursor is closed in
     * finally on every path.
     */
    private static int getNormalRawContactSizeDependOnDirty(Context context, String dirty) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, getNormalRawContactsSizeSelectionDependOnDirty(), new String[]{ContactAccountConfig.getContactAccountNameType(), dirty}, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (SQLException ex) {
            e("CSP", "[getNormalRawContactSizeDependOnDirty] " + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception ex) {
            e("CSP", "getNormalRawContactSizeDependOnDirty, exception occurred.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Builds "(account_type =? OR account_type IS NULL) AND dirty=?". The parentheses stop the OR
     * from taking in the dirty test, and rows with a null account type match whatever account
     * value is bound.
     */
    private static String getNormalRawContactsSizeSelectionDependOnDirty() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("account_type");
        sb.append(" =? OR ");
        sb.append("account_type");
        sb.append(" IS NULL) AND ");
        sb.append("dirty");
        sb.append("=?");
        return sb.toString();
    }

    /**
     * Uses the same pattern as the normal count, but against the recycle URI with a raw_contact_id
     * projection, and the account value binds to delete_account.
     */
    private static int getRecycleRawContactSizeDependOnDirty(Context context, String dirty) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RecycleSqlConstants.RecycleUri.CONTENT_URI, new String[]{"raw_contact_id"}, getRecycleRawContactsSizeSelectionDependOnDirty(), new String[]{ContactAccountConfig.getContactAccountNameType(), dirty}, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("[getRecycleRawContactSizeDependOnDirty] ");
            sb.append(ExceptionParser.getExceptionTag("SQLException"));
            e("CSP", sb.toString());
        } catch (Exception ex) {
            e("CSP", "getRecycleRawContactSizeDependOnDirty, exception occurred.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    private static String getRecycleRawContactsSizeSelectionDependOnDirty() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("delete_account");
        sb.append(" =? OR ");
        sb.append("delete_account");
        sb.append(" IS NULL) AND ");
        sb.append("dirty");
        sb.append("=?");
        return sb.toString();
    }

    /**
     * Counts the account's recycle rows whose date is set, with no dirty filter. Only one
     * selection argument is bound because the date test has no placeholder.
     */
    private static int getRecycleRawContactSize(Context context) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RecycleSqlConstants.RecycleUri.CONTENT_URI, new String[]{"raw_contact_id"}, getRecycleRawContactsSizeSelection(), new String[]{ContactAccountConfig.getContactAccountNameType()}, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("[getRecycleRawContactSize] ");
            sb.append(ExceptionParser.getExceptionTag("SQLException"));
            e("CSP", sb.toString());
        } catch (Exception ex) {
            e("CSP", "getRecycleRawContactSize, exception occurred.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    private static String getRecycleRawContactsSizeSelection() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("delete_account");
        sb.append(" =? OR ");
        sb.append("delete_account");
        sb.append(" IS NULL) AND ");
        sb.append("date");
        sb.append(" IS NOT NULL");
        return sb.toString();
    }
}

/*
 * Exposes a content provider through which a sync client moves contact data: openAssetFile hands
 * out upload or download streams via IoUtil, update unzips a downloaded archive into the sync
 * download directory, query counts local raw contacts plus recycle-bin rows, and delete clears
 * sync columns and removes rows once a sync has finished. Every URI-based entry point first runs
 * hasContactsPermission and then dispatches on the codes registered in URI_MATCHER. The
 * raw-contact table and the recycle table are always handled in pairs, each with its own selection
 * builder. call is separate: it skips the permission check and forwards sync-scene changes to
 * ContactSyncJobScheduler.
 */
package com.huawei.contacts.sync;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;
import com.huawei.contacts.sync.utils.BundleHelper;
import com.huawei.contacts.sync.utils.CommonUtilMethods;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.ExceptionParser;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IoUtil;
import com.huawei.contacts.sync.utils.ParseHelper;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.ZipHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @description support methods for synchronization contacts.
 */
public class ContactSyncProvider extends ContentProvider {

    private static final String TAG = "ContactSyncProvider";

    private static final String GET_UPLOAD_FILES = "get_upload_files";

    private static final String SET_DOWNLOAD_FILE = "set_download_file";

    private static final String QUERY_LOCAL_DATA = "query_local_data";

    private static final String DELETE_SYNC_DATA = "delete_sync_data";

    /**
     * Starts empty and is overwritten in the static block before any URI is registered.
     */
    private static String sContactsAuth = "";

    private static final int GET_UPLOAD_FILES_CODE = 1;

    private static final int SET_DOWNLOAD_FILE_CODE = 2;

    private static final int QUERY_LOCAL_DATA_CODE = 3;

    private static final int DELETE_SYNC_DATA_CODE = 4;

    /**
     * Declared above the static block, so it already exists when the block calls addURI; unmatched
     * URIs map to UriMatcher.NO_MATCH (-1).
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Must be set before the addURI calls below, because they read it as the authority.
        sContactsAuth = "com.huawei.contacts.sync.cloudSync";
        URI_MATCHER.addURI(sContactsAuth, GET_UPLOAD_FILES, GET_UPLOAD_FILES_CODE);
        URI_MATCHER.addURI(sContactsAuth, SET_DOWNLOAD_FILE, SET_DOWNLOAD_FILE_CODE);
        URI_MATCHER.addURI(sContactsAuth, QUERY_LOCAL_DATA, QUERY_LOCAL_DATA_CODE);
        URI_MATCHER.addURI(sContactsAuth, DELETE_SYNC_DATA, DELETE_SYNC_DATA_CODE);
    }

    @Override
    public boolean onCreate() {
        // Nothing is initialised here; returning true reports a successful load.
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Without the permission the method returns null instead of throwing
        // FileNotFoundException.
        if (!hasContactsPermission("[openAssetFile]")) {
            return null;
        }
        int matchCode = URI_MATCHER.match(uri);
        printLogI("[openAssetFile] : matchCode = " + String.valueOf(matchCode));
        switch (matchCode) {
            case GET_UPLOAD_FILES_CODE:
                // Only the upload case passes the uri and mode on; the download case needs only
                // the context.
                return IoUtil.uploadInner(uri, mode, getContext());
            case SET_DOWNLOAD_FILE_CODE:
                return IoUtil.downloadInner(getContext());
            default:
                // Covers every other code, including -1 for a URI that matched nothing.
                throw new FileNotFoundException("[openAssetFile] Stream I/O not supported on this URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * query local data num.
     *
     * @param uri uri
     * @param projection projection
     * @param selection selection
     * @param selectionArgs selectionArgs
     * @param sortOrder sortOrder
     * @return result
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!hasContactsPermission("[query]")) {
            return null;
        }
        int matchCode = URI_MATCHER.match(uri);
        printLogI("[query] : matchCode = " + String.valueOf(matchCode));
        switch (matchCode) {
            case QUERY_LOCAL_DATA_CODE:
                // Totals the counts from both tables; each query below adds its row count
                // independently.
                int dataNum = 0;
                String selectionSql = getRawContactSelectionForLocalNum();
                Cursor cursor = null;
                try {
                    // Only _ID is fetched because only the row count is used.
                    cursor = queryData(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, selectionSql);
                    dataNum += getCursorCount(cursor);
                } catch (SQLException e) {
                    // A failed query is logged with its type number and adds nothing, but counting
                    // continues, so the recycle-table count is still added after a raw-contact
                    // failure.
                    printQueryLogE(1, ExceptionParser.getExceptionTag("SQLException"));
                } catch (Exception e) {
                    HwLog.e(TAG, "query, exception occurred.");
                } finally {
                    closeCursor(cursor);
                }

                String recycleSelection = getRecycleRawContactSelectionForLocalNum();
                // Reset so that if queryData throws, the finally block sees null and does not
                // close the first cursor a second time.
                cursor = null;
                try {
                    cursor = queryData(RecycleSqlConstants.RecycleUri.CONTENT_URI,
                            new String[]{"raw_contact_id"},
                            recycleSelection);
                    dataNum += getCursorCount(cursor);
                } catch (SQLException e) {
                    printQueryLogE(3, ExceptionParser.getExceptionTag("SQLException"));
                } catch (Exception e) {
                    HwLog.e(TAG, "query, exception occurred.");
                } finally {
                    closeCursor(cursor);
                }

                MatrixCursor numCursor = new MatrixCursor(new String[]{"NUM"});
                // A zero total yields a cursor with column NUM and no rows, not a row holding "0";
                // for example 5 raw contacts plus 2 recycle rows give one row "7".
                if (dataNum > 0) {
                    numCursor.addRow(new String[]{String.valueOf(dataNum)});
                }
                return numCursor;
            default:
                break;
        }
        // Any URI other than QUERY_LOCAL_DATA returns null.
        return null;
    }

    private Cursor queryData(Uri uri, String[] projection, String selection) {
        ContentResolver resolver = getContext().getContentResolver();
        // Selection args are always null here, because the local-count selections contain no
        // placeholders.
        return resolver.query(uri, projection, selection, null, null);
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    private int getCursorCount(Cursor cursor) {
        // A null cursor counts as zero rows.
        return (cursor != null) ? cursor.getCount() : 0;
    }

    private void printQueryLogE(int type, String exceptionTag) {
        HwLog.e(TAG, "[query]" + " QUERY_DATA_NUM_HW " + type + " :" + exceptionTag);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are not supported; the caller always gets null.
        return null;
    }

    /**
     * delete the data which has already been synced to cloud server.
     *
     * @param uri uri
     * @param selection selection
     * @param selectionArgs selectionArgs
     * @return result
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 0 rows when the permission is missing.
        if (!hasContactsPermission("[delete]")) {
            return 0;
        }
        int matchCode = URI_MATCHER.match(uri);
        int deleteCount = 0;
        switch (matchCode) {
            case DELETE_SYNC_DATA_CODE:
                String syncOpt = ParseHelper.getSafeQueryParameter(uri, "sync_opt");
                ContentResolver cr = getContext().getContentResolver();
                // Option "1" uses one selection with its dirty placeholder bound twice: rows with
                // dirty=1 keep existing but lose sync1 to sync3, and rows with dirty=0 are
                // hard-deleted through the URI carrying action=13.
                if ("1".equals(syncOpt)) {
                    ContentValues values = createContentValues();
                    String selectionSql = getRawContactSelectionForDeletedSync();
                    int updateCount = cr.update(RawContacts.CONTENT_URI, values, selectionSql, new String[]{"1"});
                    Uri uriRawContact = SqlConstants.CONTACT_RAW_URI.buildUpon()
                            .appendQueryParameter("action", "13").build();
                    int deleteHardCount = cr.delete(uriRawContact, selectionSql, new String[]{"0"});
                    printLogI("[delete] 1 : delete contact size " + deleteHardCount
                            + ", update contact size " + updateCount);

                    String recycleSelection = getRecycleRawContactSelectionForDeletedSync();
                    int recycleUpdateCount = cr.update(RecycleSqlConstants.RecycleUri.CONTENT_URI, values,
                            recycleSelection, new String[] {"1"});
                    Uri uriRecycle = RecycleSqlConstants.RecycleUri.RECYCLE_CONTACT_RAW_URI
                            .buildUpon().appendQueryParameter("action", "13").build();
                    // Only this recycle-table delete count becomes the return value; the
                    // raw-contact hard-delete count is only logged.
                    deleteCount = cr.delete(uriRecycle, recycleSelection, new String[] {"0"});
                    printLogI("[delete] 2 : delete contact size " + deleteCount
                            + ", update contact size " + recycleUpdateCount);
                } else if ("2".equals(syncOpt)) {
                    ContentValues values = createContentValues();
                    String selectionSql = getRawContactSelectionForSync2();
                    // Writes through SqlConstants.CONTACT_RAW_URI, not RawContacts.CONTENT_URI as
                    // option "1" does.
                    int updateCount = cr.update(SqlConstants.CONTACT_RAW_URI, values, selectionSql, null);
                    printLogI("[delete] 1 : update contact size " + updateCount);

                    String recycleSelection = getRecycleRawContactSelectionForSync2();
                    int recycleUpdateCount = cr.update(RecycleSqlConstants.RecycleUri.RECYCLE_CONTACT_RAW_URI,
                            values, recycleSelection, null);
                    printLogI("[delete] 2 : update contact size " + recycleUpdateCount);
                } else {
                    printLogI("syncOpt = " + syncOpt);
                }
                // Runs for every syncOpt, including null or unknown values, for which deleteGroup
                // only logs.
                deleteGroup(cr, syncOpt);
                break;
            default:
                break;
        }
        return deleteCount;
    }

    /**
     * Applies to groups of the sync account the same two options that delete applies to raw
     * contacts.
     */
    private void deleteGroup(ContentResolver cr, String syncOpt) {
        if ("1".equals(syncOpt)) {
            ContentValues groupValues = new ContentValues();
            groupValues.putNull(Groups.SYNC2);
            groupValues.putNull(Groups.SYNC3);

            String selectionStr = Groups.ACCOUNT_TYPE + "='" + ContactAccountConfig.getContactAccountNameType()
                    + "' AND " + Groups.SYNC2 + " IS NOT NULL";
            String selectionSql = selectionStr + " AND " + Groups.TITLE + "=?";
            // The predefined group title is handled first and on its own, so it loses only sync2
            // and sync3.
            String[] selectionArgs = new String[]{"PREDEFINED_HUAWEI_GROUP_CCARD"};
            cr.update(Groups.CONTENT_URI, groupValues, selectionSql, selectionArgs);

            // Other groups are filtered by dirty as well: the update binds "1" and the delete
            // binds "0", matching the raw-contact handling.
            String selectionSql2 = selectionStr + " AND " + Groups.DIRTY + "=? AND " + Groups.TITLE + "!=?";
            String[] selectionArgs2 = new String[]{"1", "PREDEFINED_HUAWEI_GROUP_CCARD"};
            // groupValues is changed only after the first update, so the predefined group keeps
            // sync1 while the other groups lose it too.
            groupValues.putNull(Groups.SYNC1);
            cr.update(Groups.CONTENT_URI, groupValues, selectionSql2, selectionArgs2);
            cr.delete(SqlConstants.CONTACT_GROUP_URI, selectionSql2, new String[]{"0", "PREDEFINED_HUAWEI_GROUP_CCARD"});
        } else if ("2".equals(syncOpt)) {
            ContentValues groupValues = new ContentValues();
            groupValues.putNull(Groups.SYNC2);
            groupValues.putNull(Groups.SYNC3);

            String selectionStr = Groups.ACCOUNT_TYPE + "='" + ContactAccountConfig.getContactAccountNameType()
                    + "' AND " + Groups.SYNC2 + " IS NOT NULL";
            String selectionSql = selectionStr + " AND " + Groups.TITLE + "=?";
            String[] selectionArgs = new String[]{"PREDEFINED_HUAWEI_GROUP_CCARD"};
            cr.update(Groups.CONTENT_URI, groupValues, selectionSql, selectionArgs);

            // Option "2" has no dirty filter and deletes no groups.
            String selectionSql2 = selectionStr + " AND " + Groups.TITLE + "!=?";
            String[] selectionArgs2 = new String[]{"PREDEFINED_HUAWEI_GROUP_CCARD"};
            groupValues.putNull(Groups.SYNC1);
            // Unlike the predefined-group update above, this one goes through
            // SqlConstants.CONTACT_GROUP_URI.
            cr.update(SqlConstants.CONTACT_GROUP_URI, groupValues, selectionSql2, selectionArgs2);
        } else {
            printLogI(syncOpt);
        }
    }

    // raw contacts of the sync account that carry a sync2 value
    private String getRawContactSelectionForSync2() {
        // Used only by sync option "2"; it has no placeholder, so the caller passes null args.
        return RawContacts._ID + " IN (SELECT " + RawContacts._ID + " FROM VIEW_RAW_CONTACTS WHERE "
                + RawContacts.ACCOUNT_TYPE + "='" + ContactAccountConfig.getContactAccountNameType() + "' AND "
                + RawContacts.SYNC2 + " IS NOT NULL)";
    }

    // raw contacts of the sync account that carry a sync2 value, filtered by dirty flag
    private String getRawContactSelectionForDeletedSync() {
        // The single placeholder is bound by delete, to "1" for the update and "0" for the hard
        // delete.
        return RawContacts._ID + " IN (SELECT " + RawContacts._ID + " FROM VIEW_RAW_CONTACTS WHERE "
                + RawContacts.ACCOUNT_TYPE + "='" + ContactAccountConfig.getContactAccountNameType() + "' AND "
                + RawContacts.SYNC2 + " IS NOT NULL AND " + RawContacts.DIRTY + "=?)";
    }

    // non-deleted raw contacts of the sync account or without account
    private String getRawContactSelectionForLocalNum() {
        // A null ACCOUNT_TYPE counts contacts that have no account, and DELETED=0 leaves out
        // soft-deleted rows.
        return "(" + RawContacts.ACCOUNT_TYPE + " ='" + ContactAccountConfig.getContactAccountNameType() + "' "
                + " OR " + RawContacts.ACCOUNT_TYPE + " IS NULL) AND " + RawContacts.DELETED + "=0";
    }

    private String getRecycleRawContactSelectionForSync2() {
        // The recycle table filters by delete_account instead of account type and keeps only rows
        // with deleted=0.
        return "raw_contact_id IN (SELECT raw_contact_id FROM DELETED_RAW_CONTACTS WHERE delete_account='"
                + ContactAccountConfig.getContactAccountNameType() + "' AND sync2 IS NOT NULL AND deleted=0)";
    }

    private String getRecycleRawContactSelectionForDeletedSync() {
        // Its dirty placeholder is bound the same way as the raw-contact selection, "1" for the
        // update and "0" for the delete.
        return "raw_contact_id IN (SELECT raw_contact_id FROM DELETED_RAW_CONTACTS WHERE delete_account='"
                + ContactAccountConfig.getContactAccountNameType() + "' AND sync2 IS NOT NULL AND dirty=?)";
    }

    private String getRecycleRawContactSelectionForLocalNum() {
        // Recycle counterpart of the local-count selection, matching rows with the sync account or
        // no delete_account.
        return "(delete_account ='" + ContactAccountConfig.getContactAccountNameType()
                + "'  OR delete_account IS NULL) AND deleted=0";
    }

    /**
     * Each call builds a new set that nulls sync1, sync2 and sync3; both sync options pass it to
     * the raw-contact and recycle updates.
     */
    private ContentValues createContentValues() {
        ContentValues values = new ContentValues();
        values.putNull(RawContacts.SYNC2);
        values.putNull(RawContacts.SYNC1);
        values.putNull(RawContacts.SYNC3);
        return values;
    }

    /**
     * unzip the downloaded unstructured data files into the private dir.
     *
     * @param uri uri
     * @param values values
     * @param selection selection
     * @param selectionArgs selectionArgs
     * @return result
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // -1 covers a missing permission, an unmatched URI, a missing archive and any IOException;
        // only a completed unzip returns 1.
        if (!hasContactsPermission("[update]")) {
            return -1;
        }
        int matchCode = URI_MATCHER.match(uri);
        printLogI("[update] : matchCode = " + String.valueOf(matchCode));
        switch (matchCode) {
            case SET_DOWNLOAD_FILE_CODE:
                try {
                    // The archive has a fixed name inside the zip download directory.
                    File downloadFile = new File(IoUtil.getZipDownloadDir(getContext()), "sync_download.zip");
                    if (downloadFile.exists()) {
                        ZipHelper.unZipFile(downloadFile, IoUtil.getSyncDownloadDir(getContext()).getCanonicalPath());
                        // A failed delete only warns; the unzip still counts as success and 1 is
                        // returned.
                        if (!downloadFile.delete()) {
                            HwLog.w(TAG, "[update] delete unStructure data zip file from sync sdk failed");
                        }
                        Log.v(TAG, "[update] unStruct data files download to private dir successful");
                        return 1;
                    }
                    // No archive means nothing to unzip, so control falls through to -1.
                    HwLog.w(TAG, "sync_download.zip not exist while update downloaded unStruct data files.");
                } catch (IOException e) {
                    // IOException, for example from resolving the canonical target path, is logged
                    // and the method returns -1.
                    HwLog.e(TAG, "[update] Update unStructData files occurs fail");
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * handle a sync scene change for the address book.
     *
     * @param method method
     * @param arg arg
     * @param extras extras
     * @return result
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        HwLog.i(TAG, "execute ContactSyncProvider#call()");
        // call does not check permissions and always hands back the given extras, null included.
        if (extras == null || method == null) {
            HwLog.i(TAG, "input params wrong, extras:" + extras + ", method:" + method);
            return extras;
        }

        if ("sync_scene_change".equals(method)) {
            // A missing syncType defaults to "", which fails the addressbook check.
            String syncType = BundleHelper.getString(extras, "syncType", "");
            HwLog.i(TAG, "Receive provider. syncType" + syncType);
            if ("addressbook".equals(syncType)) {
                // -1 marks a missing syncScene, and then no scheduling happens.
                int syncScene = BundleHelper.getInt(extras, "syncScene", -1);
                printLogI("Receive provider." + method + "; syncScene: " + syncScene);
                if (syncScene != -1) {
                    ContactSyncJobScheduler.doReceiveBroadcast(getContext(), syncScene);
                }
            }
        }
        return extras;
    }

    private boolean hasContactsPermission(String tag) {
        Context context = getContext();
        // getContext() can be null before the provider is attached, which counts as not granted.
        if (context == null) {
            HwLog.w(TAG, "getContext() return null.");
            return false;
        }
        String[] needPermissions;
        needPermissions = new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS};
        // Read and write contacts permissions are both required for every URI entry point.
        boolean isGranted = CommonUtilMethods.hasPermissions(context, needPermissions);
        if (!isGranted) {
            HwLog.w(TAG, tag + " Don't grant CONTACTS permission.");
        }
        return isGranted;
    }

    private void printLogI(String info) {
        // Info logs appear only when HwLog.IS_HWFLOW is set; warnings and errors elsewhere are
        // always logged.
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, info);
        }
    }
}

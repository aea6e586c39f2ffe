/*
 * Stand-in for the call app's provider (authority com.huawei.meetime.hicall), another app's on a
 * device. It serves phone_status: one row, id 1, with the columns hicall_status and
 * contacts_config, kept in memory. Queries read the row, updates of "id=?" 1 write it and notify
 * observers of phone_status. Tests register it:
 * Robolectric.setupContentProvider(PhoneStatusProviderStandIn.class, "com.huawei.meetime.hicall").
 */
package com.huawei.meetime.hicall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;

public class PhoneStatusProviderStandIn extends ContentProvider {
    private static final String[] COLUMNS = {"id", "hicall_status", "contacts_config"};

    private final ContentValues mRow = new ContentValues();

    @Override
    public boolean onCreate() {
        mRow.put("id", 1);
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        if (isPhoneStatus(uri) && isRowOne(selection, selectionArgs)) {
            cursor.addRow(Arrays.stream(columns).map(mRow::get).toArray());
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isPhoneStatus(uri) || !isRowOne(selection, selectionArgs)) {
            return 0;
        }
        synchronized (this) {
            mRow.putAll(values);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    private static boolean isPhoneStatus(Uri uri) {
        return "phone_status".equals(uri.getLastPathSegment());
    }

    private static boolean isRowOne(String selection, String[] selectionArgs) {
        return selection == null || ("id=?".equals(selection) && selectionArgs != null
                && selectionArgs.length == 1 && "1".equals(selectionArgs[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

/*
 * Holds the recycle-table URIs and column projection used by the recycle insert and update
 * operations. RECYCLE_CONTACT_RAW_URI is the recycle URI with caller_is_syncadapter set to 1, so
 * writes through it are marked as coming from a sync adapter.
 */
package com.huawei.contacts.sync.rawcontact;

import android.net.Uri;
import android.provider.ContactsContract;

public final class RecycleSqlConstants {

    public static final class RecycleUri {

        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "recycle");

        public static final Uri RECYCLE_CONTACT_RAW_URI =
                RecycleUri.CONTENT_URI.buildUpon().
                        appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1").build();

    }

    /**
     * Columns of a recycle row; every column written by the recycle operations appears here.
     */
    static String[] sRecycleRawContactProjection = {
            "rowid",
            "raw_contact_id",
            "delete_package",
            "delete_time",
            "display_name",
            "delete_account",
            "has_reported",
            "action",
            "backup",
            "date",
            "deleted",
            "sync1",
            "sync2",
            "sync3",
            "sync4",
            "dirty",
            "version",
            "backup_unstruct"
    };
}

package com.huawei.contacts.sync.utils;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Sync-adapter variants of the contacts provider URIs. Writes through them leave dirty alone,
 * and deletes through them remove rows instead of flagging them deleted.
 */
public final class SqlConstants {

    public static final Uri CONTACT_RAW_URI = asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI);

    public static final Uri CONTACT_DATA_URI = asSyncAdapter(ContactsContract.Data.CONTENT_URI);

    public static final Uri CONTACT_GROUP_URI = asSyncAdapter(ContactsContract.Groups.CONTENT_URI);

    public static final Uri PROFILE_RAW_CONTACT_URI =
            asSyncAdapter(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI);

    public static final Uri PROFILE_CONTACT_DATA_URI =
            asSyncAdapter(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"));

    private SqlConstants() {
    }

    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}

package com.huawei.contacts.sync.utils;

/**
 * Projections of the photo queries in SqlHelper; each reader indexes the columns in this order.
 */
public final class SqlUtil {

    /**
     * On Data: raw contact id, mimetype, sync file name (data10), local photo file id (data14).
     */
    public static final String[] PHOTO_DATA_PROJECTION = {
            "raw_contact_id", "mimetype", "data10", "data14"
    };

    /**
     * On the recycle table: raw contact id, the unstructured backup JSON, the unstructured uid.
     */
    public static final String[] RECYCLE_PHOTO_DATA_PROJECTION = {
            "raw_contact_id", "backup_unstruct", "sync3"
    };

    /**
     * On RawContactsEntity: raw contact id, sync file name (data10), local photo file id (data14,
     * null while the file is not downloaded), unstructured uid (sync3).
     */
    public static final String[] RAW_CONTACTS_ENTITY_PHOTO_PROJECTION = {
            "_id", "data10", "data14", "sync3"
    };

    private SqlUtil() {
    }
}

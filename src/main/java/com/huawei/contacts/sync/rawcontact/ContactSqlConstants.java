package com.huawei.contacts.sync.rawcontact;

/**
 * Readers index these projections by position, so the column order is part of the contract.
 */
final class ContactSqlConstants {

    /**
     * Raw contacts: 0 id, 1 to 3 the sync tags (uid, guid, unstructured uid), 4 version, 5 dirty,
     * 6 to 9 the raw contact fields the card carries, 10 and 11 the account.
     */
    static String[] sNormalRawContactProjection = {
            "_id",
            "sync1",
            "sync2",
            "sync3",
            "version",
            "dirty",
            "starred",
            "times_contacted",
            "starred_order",
            "is_private",
            "account_type",
            "account_name"
    };

    /**
     * Data rows: column k from 3 to 17 is data(k - 2), so data1 sits at 3 and data15 at 17.
     */
    static String[] sDataProjection = {
            "raw_contact_id",
            "_id",
            "mimetype",
            "data1",
            "data2",
            "data3",
            "data4",
            "data5",
            "data6",
            "data7",
            "data8",
            "data9",
            "data10",
            "data11",
            "data12",
            "data13",
            "data14",
            "data15",
            "data_sync1",
            "data_sync2"
    };

    private ContactSqlConstants() {
    }
}

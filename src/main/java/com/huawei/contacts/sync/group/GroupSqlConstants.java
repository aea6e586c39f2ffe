/*
 * Column lists and matching cursor indexes for the group and group-membership queries run by
 * GroupLocalBuilder.
 */
package com.huawei.contacts.sync.group;

import android.provider.ContactsContract;

final class GroupSqlConstants {
	/**
	 * SYNC1 and SYNC2 sit at positions 5 and 6, which GroupLocalBuilder reads by literal index.
	 */
	static String[] sGroupProjection = new String[]{
		ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.GROUP_IS_READ_ONLY, ContactsContract.Groups.VERSION, 
		ContactsContract.Groups.DIRTY, ContactsContract.Groups.SYNC1, ContactsContract.Groups.SYNC2
	};
	/**
	 * Indexes 0 to 4 follow sGroupProjection; index 0 is also the group row id column of
	 * sGroupDataProjection.
	 */
	public static final int GROUP_DATA_GROUPID_INDEX = 0;
    public static final int GROUP_DATA_TITLE_INDEX = 1;
    public static final int GROUP_DATA_ISREADONLY_INDEX = 2; //group_is_read_only
    public static final int GROUP_DATA_VERSION_INDEX = 3; //version;
    public static final int GROUP_DATA_DIRTY_INDEX = 4; //dirty;
    
	static String[] sGroupDataProjection = {
		ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SYNC1,
		ContactsContract.RawContacts.SYNC2
	};
	/**
	 * Indexes 1 to 3 follow sGroupDataProjection: the raw contact id, then its SYNC1 and SYNC2
	 * values.
	 */
	public static final int GROUP_DATA_RAW_CONTACT_ID_INDEX = 1;
    public static final int GROUP_DATA_RAWCONTACT_UUID_INDEX = 2; // 参与该群组的联系人UUID
    public static final int GROUP_DATA_RAWCONTACT_GUID_INDEX = 3; // 参与该群组的联系人GUID
}

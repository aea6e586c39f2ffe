/*
 * Reads local contacts from the Android contacts provider into RawContactBean objects for syncing,
 * and works out which synced ids no longer exist on the device. buildLocalContact runs two passes
 * over a cache map that the caller supplies, keyed by raw contact id: buildWithRawContact creates
 * or refreshes one bean per raw contact row, then buildWithData sends each data row to the bean of
 * its raw contact. The raw pass must run first, because data rows whose id has no bean are
 * dropped. A rawContactType of 2 switches the queries to the profile URIs. buildDeleteContact
 * compares local raw contact ids with the id list held by KvManagerSingleton.
 */
package com.huawei.contacts.sync.rawcontact;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.huawei.contacts.sync.hicall.HiCallDeviceModel;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.ExceptionParser;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;
import com.huawei.contacts.synctodevice.KvManagerSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Has only static helpers, so the caller's cache map is the only state shared between calls.
 */
public class ContactLocalBuilderEx {
    /**
     * Fills rawContactCacheMap in place and also returns the beans. Beans already in the map and
     * marked fully filled are skipped by both passes, so reusing one map across calls does not
     * read the same contact twice.
     */
    public static List<RawContactBean> buildLocalContact(Context context, String[] rawContactIds,
            Map<String, RawContactBean> rawContactCacheMap, int rawContactType) {
        boolean isFullSync = false;
        // A null or empty id array means every raw contact is read, with no id filter.
        if (rawContactIds == null || rawContactIds.length == 0) {
            isFullSync = true;
        }

        String joinedIds = null;
        if (!isFullSync) {
            // Only needed for a partial sync; the joined string goes straight into an IN clause.
            joinedIds = StringUtil.arrayToStringForId(rawContactIds, ",");
        }

        // Order matters: this pass creates the beans that buildWithData looks up by raw contact
        // id.
        buildWithRawContact(context, isFullSync, joinedIds, rawContactCacheMap, rawContactType);
        buildWithData(context, isFullSync, joinedIds, rawContactCacheMap, rawContactType);
        return sortWithRawContactIds(isFullSync, rawContactIds, rawContactCacheMap);
    }

    public static List<String> buildDeleteContact(Context context) {
        // Type 0 makes getContactIdList use a timestamp of 0, so it returns every contact that has
        // a phone number. The matching raw contact ids are then fetched with the block-list filter
        // only.
        List<String> rawContactIdList = getRawContactIdList(context, getContactIdList(context,
                0), 0);
        // A failed query reports nothing deleted.
        if (rawContactIdList == null) {
            return new ArrayList<String>(10);
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i("ContactLocalBuilderEx", "rawContactIdList" + rawContactIdList.size());
        }
        List<String> kvContactsList = KvManagerSingleton.getInstance().getContactList();
        if (HwLog.IS_HWFLOW) {
            HwLog.i("ContactLocalBuilderEx", "kvContactsList" + kvContactsList.size());
        }
        List<String> deleteContactList = new ArrayList<String>(10);
        // When the stored list is empty, nothing can count as deleted.
        if (kvContactsList.size() == 0) {
            if (HwLog.IS_HWFLOW) {
                HwLog.i("ContactLocalBuilderEx", "buildDeleteContact list size:" + deleteContactList.size());
            }
            return deleteContactList;
        }
        // An id counts as deleted when it is stored but has no local raw contact. If the local
        // query succeeds but finds no rows, rawContactIdList is empty and every stored id is
        // returned. ArrayList.contains is a linear scan, so the cost grows with the product of
        // both list sizes.
        for (String id : kvContactsList) {
            if (!rawContactIdList.contains(id)) {
                deleteContactList.add(id);
            }
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i("ContactLocalBuilderEx", "buildDeleteContact list size:" + deleteContactList.size());
        }
        return deleteContactList;
    }

    /**
     * @param context context
     * @param isFullSync is full sync
     * @param joinedIds joinedIds
     * @param rawContactCacheMap store map which constructed by raw_contact_id and
     *            contact_param(such as guid,lookkey)
     */
    private static void buildWithRawContact(Context context, boolean isFullSync, String joinedIds,
            Map<String, RawContactBean> rawContactCacheMap, int rawContactType) {
        // On an exception or an empty cursor the method only logs. The map keeps whatever beans
        // were added before the failure, and buildWithData still runs.
        Cursor rawContactCur = null;
        String selection = null;
        // Profile reads (type 2) use a null selection, so neither the id, deleted nor block-list
        // filter applies to them.
        if (rawContactType != 2) {
            selection = buildSelectionForRawContact(joinedIds, isFullSync);
        }
        try {
            Uri uri = null;
            if (rawContactType != 2) {
                uri = ContactsContract.RawContacts.CONTENT_URI;
            } else {
                uri = ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI;
            }
            rawContactCur = context.getContentResolver().query(uri,
                    ContactSqlConstants.sNormalRawContactProjection, selection, null,
                    ContactsContract.RawContacts._ID);
            if (null == rawContactCur || !rawContactCur.moveToFirst()) {
                HwLog.e("ContactLocalBuilderEx", "[buildWithRawContact] rawContactCur, cursor return null");
                return;
            }
            doWithRawContactCursor(rawContactCur, rawContactCacheMap);
        } catch (SQLException e) {
            HwLog.e("ContactLocalBuilderEx",
                    "[buildWithRawContact] " + ExceptionParser.getExceptionTag("SQLException"));
        } catch (SecurityException e) {
            HwLog.e("ContactLocalBuilderEx", "[buildWithRawContact] "
                    + ExceptionParser.getExceptionTag("SecurityException"));
        } catch (IllegalStateException e) {
            HwLog.e("ContactLocalBuilderEx", "[buildWithRawContact] "
                    + ExceptionParser.getExceptionTag("IllegalStateException"));
        } finally {
            // The finally block closes the cursor on the normal path, the early return and every
            // caught exception.
            if (rawContactCur != null) {
                rawContactCur.close();
            }
        }
    }

    /**
     * doWithRawContactCursor.
     *
     * @param rawContactCur rawContactCur
     * @param rawContactCacheMap rawContactCacheMap
     */
    private static void doWithRawContactCursor(Cursor rawContactCur,
            Map<String, RawContactBean> rawContactCacheMap) {
        // build RawContactBean object
        do {
            // Index 0 is the raw contact id and indexes 10 and 11 the account type and name; all
            // positions follow ContactSqlConstants.sNormalRawContactProjection.
            String rawId = rawContactCur.getString(0);
            String accountType = rawContactCur.getString(10);
            String accountName = rawContactCur.getString(11);
            RawContactBean bean;
            // An existing bean that is not yet fully filled keeps its account fields, but its
            // raw-contact columns are read again below.
            if (rawContactCacheMap.get(rawId) != null) {
                bean = rawContactCacheMap.get(rawId);

                // skip beans whose data is already filled
                if (bean.isFillFullData()) {
                    continue;
                }
            } else {
                bean = new RawContactBean();
                bean.setId(rawId);
                // New beans get bean state 2. Empty account values leave the bean's account fields
                // unset instead of storing empty strings.
                bean.setBeanState(2);
                if (!TextUtils.isEmpty(accountType)) {
                    bean.setAccountType(accountType);
                }
                if (!TextUtils.isEmpty(accountName)) {
                    bean.setAccountName(accountName);
                }

                rawContactCacheMap.put(rawId, bean);
            }
            setContactFieldsWithRawContactCursor(rawContactCur, bean);
        } while (rawContactCur.moveToNext());
    }

    /**
     * @param joinedIds joinedIds
     * @return String selection
     */
    private static String buildSelectionForRawContact(String joinedIds) {
        // Used by getRawContactIdList. It matches contact ids and has no deleted=0 clause, unlike
        // the two-argument overload.
        StringBuilder selection = new StringBuilder(1024);
        selection.append(ContactsContract.RawContacts.CONTACT_ID).append(" IN (");
        // Matches on CONTACT_ID rather than raw _ID, so joinedIds here holds contact ids.
        selection.append(joinedIds).append(") AND ");
        // do not sync blocked account
        String accountBlockList = ContactAccountConfig.getAccountBlockList();
        // The whole block-list string sits inside one pair of single quotes, so the clause
        // compares account_type against that string as given.
        selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" NOT IN ('").append(
                accountBlockList).append("')");
        return selection.toString();
    }

    /**
     * @param joinedIds joinedIds
     * @param isFullSync whether fullSync
     * @return String selection
     */
    private static String buildSelectionForRawContact(String joinedIds, boolean isFullSync) {
        // For ids "5,7" and a partial sync this builds "_id IN (5,7) AND deleted=0 AND
        // account_type NOT IN ('<block list>')". A full sync drops the id clause and keeps the
        // other two.
        StringBuilder selection = new StringBuilder(1024);
        if (!isFullSync){
            selection.append(ContactsContract.RawContacts._ID).append(" IN (");
            selection.append(joinedIds).append(") AND ");
        }
        // do not sync delete contact
        selection.append(ContactsContract.RawContacts.DELETED).append("=0 AND ");
        // do not sync blocked account
        String accountBlockList = ContactAccountConfig.getAccountBlockList();
        selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" NOT IN ('").append(
                accountBlockList).append("')");
        return selection.toString();
    }

    /**
     * Profile raw contacts are filtered by contact id and deleted=0 only; the account block list
     * is not applied here.
     */
    public static String buildSelectionForProfileRawContact(String joinedIds) {
        StringBuilder selection = new StringBuilder(1024);
        selection.append(ContactsContract.RawContacts.CONTACT_ID).append(" IN (");
        selection.append(joinedIds).append(") AND ");
        // do not sync delete contact
        selection.append(ContactsContract.RawContacts.DELETED).append("=0 ");
        return selection.toString();
    }

    /**
     * The single ? is bound to the last-sync timestamp in getContactIdList; only contacts with a
     * phone number updated at or after that time match.
     */
    private static String buildSelectionForContact() {
        StringBuilder selection = new StringBuilder(256);
        selection.append(ContactsContract.Contacts.HAS_PHONE_NUMBER).append("=1 AND ");
        selection.append(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP).append(">=?");
        return selection.toString();
    }

    private static void buildWithData(Context context, boolean isFullSync, String joinedIds,
            Map<String, RawContactBean> rawContactCacheMap, int rawContactType) {
        // Error handling matches buildWithRawContact: failures are logged and the beans keep
        // whatever was filled before the failure.
        Cursor dataCur = null;
        String selection = null;
        if (rawContactType != 2) {
            // The null status means no mime type filter, so every data kind is read.
            selection = buildSelectionForData(joinedIds, isFullSync, null);
        }
        try {
            Uri uri = null;
            if (rawContactType != 2) {
                uri = ContactsContract.Data.CONTENT_URI;
            } else {
                // For profile reads the data URI is built from a literal string and the selection
                // stays null, so no filtering happens.
                uri = Uri.parse("content://com.android.contacts/profile/data");
            }
            dataCur = context.getContentResolver().query(uri,
                    ContactSqlConstants.sDataProjection, selection, null,
                    ContactsContract.Data.RAW_CONTACT_ID);
            if (dataCur == null || !dataCur.moveToFirst()) {
                HwLog.e("ContactLocalBuilderEx", "[buildWithData] dataCur, cursor return null");
                return;
            }
            // The profile flag decides how columns 12 to 17 of the vendor device rows are read.
            doWithDataCursor(dataCur, rawContactCacheMap, rawContactType == 2);
        } catch (SQLException e) {
            HwLog.e("ContactLocalBuilderEx",
                    "[buildWithRawContact] " + ExceptionParser.getExceptionTag("SQLException"));
        } catch (SecurityException e) {
            HwLog.e("ContactLocalBuilderEx", "[buildWithRawContact] "
                    + ExceptionParser.getExceptionTag("SecurityException"));
        } catch (IllegalStateException e) {
            HwLog.e("ContactLocalBuilderEx", "[buildWithRawContact] "
                    + ExceptionParser.getExceptionTag("IllegalStateException"));
        } finally {
            if (dataCur != null) {
                dataCur.close();
            }
        }
    }

    /**
     * doWithDataCursor.
     *
     * @param dataCur dataCur
     * @param rawContactCacheMap rawContactCacheMap
     */
    private static void doWithDataCursor(Cursor dataCur,
            Map<String, RawContactBean> rawContactCacheMap, boolean isProfile) {
        // Starting with an empty string makes the first row always do a bean lookup.
        String previousId = "";
        String currentId;
        RawContactBean bean = null;
        do {
            currentId = dataCur.getString(0);
            // On skipped rows previousId is not updated. The next row of the same id is then treated
            // as new, finds the bean already marked, and is skipped too. So all rows of an
            // already-filled bean are ignored.
            if (!previousId.contentEquals(currentId)) {
                bean = rawContactCacheMap
                        .get(currentId);
                // On the first row of a raw contact this marks the bean as fully filled before any
                // of its data is read. Any later call with the same map then skips it, even if
                // reading stops partway.
                if (isFillFullData(bean, SyncHelper.FillStatus.WHOLE, currentId)) {
                    continue;
                }
            }
            // A null bean means the raw pass did not create one for this id, for example because
            // the raw contact is deleted or its account is blocked. previousId still moves on, so
            // the rest of that id's rows reuse the null bean and are dropped without another
            // lookup.
            if (bean != null) {
                String mimeType = dataCur.getString(2);
                setContactFieldsWithDataCursor(mimeType, dataCur, bean, isProfile);
            }
            previousId = currentId;
        } while (dataCur.moveToNext());
    }


    /** check fill enabled.
     * @param rawBean contact bean data object
     * @param status status
     * @return Boolean
     */
    private static boolean isFillFullData(RawContactBean rawBean, SyncHelper.FillStatus status, String id){
        // Works as a test-and-set for any status other than NAME. The first call on a bean sets
        // the full-data flag and returns false; later calls return true. The NAME status only
        // records the status and always returns false. The only caller here passes WHOLE.
        if (rawBean == null) {
            HwLog.e("ContactLocalBuilderEx", "[buildWithData] raw id:" + id);
            return false;
        } else {
            if (SyncHelper.FillStatus.NAME.equals(status)) {
                rawBean.setFillStatus(status);
            } else {
                if (rawBean.isFillFullData()) {
                    return true;
                }
                rawBean.setFillFullData(true);
            }
        }
        return false;
    }

    /**
     * buildSelectionForData.
     *
     * @param joinedIds joinedIds
     * @param isFullSync whether data need fill full
     * @return selection
     */
    private static String buildSelectionForData(String joinedIds, boolean isFullSync, SyncHelper.FillStatus status) {
        // For ids "3,9" with a null status this gives "raw_contact_id IN(3,9) AND account_type NOT
        // IN ('<block list>')". A NAME status inserts a structured-name mime type clause before
        // the block-list clause.
        StringBuilder selection = new StringBuilder(1024);
        // There is no deleted=0 clause here. Rows of deleted raw contacts are dropped later
        // because no bean was created for them.
        if (!isFullSync) {
            selection.append(ContactsContract.Data.RAW_CONTACT_ID).append(" IN(");
            selection.append(joinedIds).append(") AND ");
        }
        if (SyncHelper.FillStatus.NAME.equals(status)) {
            selection.append(ContactsContract.Data.MIMETYPE).append("='")
            .append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .append("' AND ");
        }

        // do not sync blocked account
        String accountBlockList = ContactAccountConfig.getAccountBlockList();
        selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" NOT IN ('").append(
                accountBlockList).append("')");
        return selection.toString();
    }

    /**
     * @param mimeType data kind data
     * @param dataCursor data cursor
     * @param bean data bean object
     */
    private static void setContactFieldsWithDataCursor(String mimeType, Cursor dataCursor,
            RawContactBean bean, boolean isProfile) {

        // Picks a setter by mime type; rows of any other mime type leave the bean unchanged.
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContactLocalBuilder.setPhoneFields(dataCursor, bean);
        } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                .equals(mimeType)) {
            // A bean whose fill status is NAME keeps the structured name it already has, so these
            // rows are ignored.
            if (SyncHelper.FillStatus.NAME.equals(bean.getFillStatus())) {
                return;
            } else {
                ContactLocalBuilder.setStructuredName(dataCursor, bean);
            }
        } else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContactLocalBuilder.setNickname(dataCursor, bean);
        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContactLocalBuilder.setEmailFields(dataCursor, bean);
        } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                .equals(mimeType)) {
            ContactLocalBuilder.setOrganizationFields(dataCursor, bean);
        } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContactLocalBuilder.setNotesFields(dataCursor, bean);
        } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContactLocalBuilder.setEventFields(dataCursor, bean);
        } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContactLocalBuilder.setPhotoFields(dataCursor, bean);
        } else if ("vnd.huawei.cursor.item/hicall_device".equals(mimeType)) {
            setHiCallFields(dataCursor, bean, isProfile);
        } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                .equals(mimeType)) {
            ContactLocalBuilder.setAddressFields(dataCursor, bean);
        } else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContactLocalBuilder.setWebSiteFields(dataCursor, bean);
        } else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContactLocalBuilder.setImFields(dataCursor, bean);
        } else if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)){
            ContactLocalBuilder.setRelationFields(dataCursor, bean);
        } else if ("vnd.android.cursor.item/vnd.com.huawei.camcard.photo".equals(mimeType)){
            ContactLocalBuilder.setCamCardFields(dataCursor, bean);
        }

    }

    /**
     * @param dataCursor data cursor
     * @param bean data bean
     */
    private static void setHiCallFields(Cursor dataCursor, RawContactBean bean, boolean isProfile) {
        // Adds one device to the bean per data row, so a contact with several device rows gets
        // several devices. Columns 3 and 6 to 11 and 18 to 19 are read the same way for contacts
        // and profiles.
        HiCallDeviceModel device = new HiCallDeviceModel();
        String phoneNumber = dataCursor
                .getString(3);
        if (!TextUtils.isEmpty(phoneNumber)) {
            device.setPhoneNumber(phoneNumber);
        }
        String comId = dataCursor
                .getString(6);
        if (!TextUtils.isEmpty(comId)) {
            device.setComId(comId);
        }
        device.setDeviceType(dataCursor.getInt(7));
        String isPrivate = dataCursor
                .getString(8);
        if (!TextUtils.isEmpty(isPrivate)) {
            // Only the exact text "true" gives true; any other non-empty text gives false, and an
            // empty value leaves the model's default.
            device.setPrivate("true".equals(isPrivate));
        }
        device.setDeviceProfile(dataCursor.getLong(9));
        String isSameVibration = dataCursor
                .getString(10);
        if (!TextUtils.isEmpty(isSameVibration)) {
            device.setSameVibration("true".equals(isSameVibration));
        }
        device.setOrdinal(dataCursor.getInt(11));
        // Columns 12 to 17 mean different things for profile and contact rows, so each reader maps
        // them separately.
        if (isProfile) {
            doSetHiCallFieldsForProfile(device, dataCursor);
        } else {
            doSetHiCallFieldsForContact(device, dataCursor);
        }
        device.setLastLoginTime(dataCursor.getLong(18));
        device.setInsertTime(dataCursor.getLong(19));
        bean.addHiCallDevice(device);
    }

    /**
     * @param device contact model data
     * @param dataCursor data cursor
     */
    private static void doSetHiCallFieldsForContact(HiCallDeviceModel device, Cursor dataCursor) {
        // Reads columns 12, 13, 16 and 17; columns 14 and 15 are not used for contact rows. Empty
        // values leave the model field unset.
        String normalizedNumber = dataCursor
                .getString(12);
        if (!TextUtils.isEmpty(normalizedNumber)) {
            device.setNormalizedNumber(normalizedNumber);
        }
        String displayName = dataCursor
                .getString(13);
        if (!TextUtils.isEmpty(displayName)) {
            device.setDisplayName(displayName);
        }
        String messageProfile = dataCursor
                .getString(16);
        if (!TextUtils.isEmpty(messageProfile)) {
            device.setMessageProfile(messageProfile);
        }

        String accountId = dataCursor
                .getString(17);
        if (!TextUtils.isEmpty(accountId)) {
            device.setAccountId(accountId);
        }
    }

    /**
     * @param device contact model data
     * @param dataCursor data cursor
     */
    private static void doSetHiCallFieldsForProfile(HiCallDeviceModel device, Cursor dataCursor) {
        // Reads columns 12 to 16. Column 16 is read as the device status here, but as the message
        // profile for contact rows.
        String deviceModel = dataCursor
                .getString(12);
        if (!TextUtils.isEmpty(deviceModel)) {
            device.setDeviceModel(deviceModel);
        }
        String nickName = dataCursor
                .getString(13);
        if (!TextUtils.isEmpty(nickName)) {
            device.setNickName(nickName);
        }
        String hiCallUserName = dataCursor
                .getString(14);
        if (!TextUtils.isEmpty(hiCallUserName)) {
            device.setHiCallUserName(hiCallUserName);
        }
        String deviceId = dataCursor
                .getString(15);
        if (!TextUtils.isEmpty(deviceId)) {
            device.setDeviceId(deviceId);
        }
        String deviceStatus = dataCursor
                .getString(16);
        if (!TextUtils.isEmpty(deviceStatus)) {
            device.setDeviceStatus(deviceStatus);
        }
    }

    /**
     * @param rawContactCur contact cursor data
     * @param bean contact bean data object
     */
    private static void setContactFieldsWithRawContactCursor(Cursor rawContactCur,
            RawContactBean bean) {
        // Copies columns 2 to 9 as strings with no empty check, so null cells are passed on to the
        // setters as they are. Column 1 is not read in this method.
        bean.setGuid(rawContactCur
                .getString(2));
        bean.setUnStructUid(rawContactCur
                .getString(3));
        bean.setVersion(rawContactCur
                .getString(4));
        bean.setDirty(rawContactCur
                .getString(5));
        bean.setStarred(rawContactCur
                .getString(6));
        bean.setTimesContacted(rawContactCur
                .getString(7));
        bean.setStarredOrder(rawContactCur
                .getString(8));
        bean.setIsPrivate(rawContactCur
                .getString(9));
    }

    /**
     * @param isFullSync whether fullSync
     * @param rawContactIds raw contact id array
     * @param rawContactCacheMap raw_contact Map
     * @return List<RawContactBean> List
     */
    private static List<RawContactBean> sortWithRawContactIds(boolean isFullSync,
            String[] rawContactIds, Map<String, RawContactBean> rawContactCacheMap) {
        // In a full sync the result is every bean in the map, including beans left from earlier
        // calls, in the map's own iteration order.
        List<RawContactBean> rawContactBeans = new ArrayList<RawContactBean>(
                rawContactCacheMap.size());
        if (isFullSync) {
            for (Map.Entry<String, RawContactBean> entry : rawContactCacheMap.entrySet()) {
                rawContactBeans.add(entry.getValue());
            }
        } else {
            // In a partial sync the result follows the order of the requested ids. Ids without a
            // bean are dropped, and a repeated id gives the same bean twice.
            for (String id : rawContactIds) {
                RawContactBean bean = rawContactCacheMap.get(id);
                if (bean != null) {
                    rawContactBeans.add(bean);
                }
            }
        }
        return rawContactBeans;
    }

    public static List<String> getContactIdList(Context context, int rawContactType) {
        List<String> contactList = new ArrayList<String>(10);
        String lastTime = "";
        // Types 0 and 2 use a timestamp of 0, which matches every contact. Other types only match
        // contacts updated at or after the last sync time stored by SyncHelper.
        if (0 == rawContactType
                || 2 == rawContactType) {
            lastTime = String.valueOf(0);
        } else {
            lastTime = String.valueOf(SyncHelper.getDdsSyncLastTime(context));
        }
        Cursor cursor = null;
        String selection = buildSelectionForContact();
        // Both selections are built up front; the profile one keeps only the timestamp clause and
        // does not require a phone number.
        String selectionForProfile = buildSelectionForProfile();
        String args[] = {
            lastTime
        };
        String projection[] = {
            ContactsContract.Contacts._ID
        };
        try {
            if (2 == rawContactType) {
                cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                        projection, selectionForProfile, args, null);

            } else {
                cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        projection, selection, args, null);

            }
            // A null or empty cursor gives an empty list, while a caught exception gives null.
            // buildDeleteContact and getRawContactIdList treat the two cases differently.
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    contactList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            } else {
                HwLog.e("ContactLocalBuilderEx",
                        "[getContactIdList] rawContactCur, cursor return null");
                return contactList;
            }
        } catch (SQLException e) {
            HwLog.e("ContactLocalBuilderEx", "SQLException");
            return null;
        } catch (SecurityException e) {
            HwLog.e("ContactLocalBuilderEx", "SecurityException");
            return null;
        } catch (IllegalStateException e) {
            HwLog.e("ContactLocalBuilderEx", "IllegalStateException");
            return null;
        } finally {
            if (null != cursor){
                cursor.close();
            }
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i("ContactLocalBuilderEx", "getContactIdList size:" + contactList.size());
        }
        return contactList;
    }

    public static String buildSelectionForProfile() {
        StringBuilder selection = new StringBuilder(256);
        selection.append(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP).append(">=?");
        return selection.toString();
    }

    public static List<String> getRawContactIdList(Context context,
            List<String> contactIdList, int rawContactType) {
        Cursor cursor = null;
        List<String> rawContactList = new ArrayList<String>(10);
        if (null == context){
            return rawContactList;
        }
        // A null context or empty id list returns an empty list without querying; a null id list
        // (a failed contact query) returns null.
        if (null == contactIdList || contactIdList.size() == 0) {
            return contactIdList == null ? null : rawContactList;
        }
        // Contact ids go into the IN clause as joined by StringUtil.arrayToString with a comma
        // separator.
        String joinedIds = StringUtil.arrayToString(contactIdList, ",");
        String selectionForProfileRawContact = buildSelectionForProfileRawContact(joinedIds);
        // Non-profile lookups match contact ids with the block-list filter but no deleted=0
        // clause. Profile lookups use the profile selection, which has deleted=0 but no block
        // list.
        String selectionForRawContact = buildSelectionForRawContact(joinedIds);
        String projection[] = {
            ContactsContract.RawContacts._ID
        };
        try {
            if (rawContactType != 2) {
                cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection,
                        selectionForRawContact, null, ContactsContract.RawContacts._ID);

            } else {
                cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                        projection, selectionForProfileRawContact, null,
                        ContactsContract.RawContacts._ID);
            }
            // As in getContactIdList, no rows gives an empty list and a caught exception gives
            // null. The finally block closes the cursor on every path.
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    rawContactList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            } else {
                HwLog.e("ContactLocalBuilderEx",
                        "[getRawContactIdList] rawContactCur, cursor return null");
                return rawContactList;
            }
        } catch (SQLException e) {
            HwLog.e("ContactLocalBuilderEx", "SQLException");
            return null;
        } catch (SecurityException e) {
            HwLog.e("ContactLocalBuilderEx", "SecurityException");
            return null;
        } catch (IllegalStateException e) {
            HwLog.e("ContactLocalBuilderEx", "IllegalStateException");
            return null;
        } finally {
            if (null != cursor){
                cursor.close();
            }
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i("ContactLocalBuilderEx", "getRawContactIdList size:" + rawContactList.size());
        }
        return rawContactList;
    }
}

/*
 * Syncs contacts both ways between the device's raw contacts and the KV store. The upload reads
 * local raw contact ids in batches of 100 and builds a vCard for each. It strips the UID line and
 * writes the result under "Contacts_" plus the id, but only when that text differs from what the
 * store holds. It then deletes the ids given by buildDeleteContact and records the sync time.
 * parseDdsContactsDataToLocal treats its entries as the full store content keyed by SYNC1 uid. It
 * sorts them into inserts for unknown uids, updates for known uids whose stored vCard differs, and
 * deletes for local uids with no entry, then applies all three through mDataHelper. The
 * incremental handlers apply single changes, fetching the value when an entry holds only an action
 * marker.
 */
package com.huawei.contacts.synctodevice.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.rawcontact.ContactLocalBuilderEx;
import com.huawei.contacts.sync.rawcontact.ContactVcardBuilder;
import com.huawei.contacts.sync.rawcontact.ContactVcardParser;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.utils.Bean;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.SyncHelper;
import com.huawei.contacts.syncbywatchkit.utils.SwitchStatusUtils;
import com.huawei.contacts.synctodevice.KvManagerSingleton;
import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.KvStoreException;
import com.huawei.distributed.data.kvstore.common.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ContactsDdsSyncManager extends DdsDataSyncManager {

    private static final String TAG = "ContactsDdsSyncManager";
    private static final String PREFIX = "Contacts_";
    private static final String ACTION_INSERT = "ACTION_INSERT";
    private static final String ACTION_UPDATE = "ACTION_UPDATE";
    /**
     * Batch size for raw contact ids: in both directions local contacts are read and compared at
     * most 100 at a time.
     */
    private static final int LIST_SUB_SIZE = 100;

    public ContactsDdsSyncManager(Context context) {
        super(context);
    }

    protected void queryUpdateData() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "queryUpdateData");
        }

        List<String> contactIds = ContactLocalBuilderEx.getContactIdList(mContext, 1);
        List<String> rawIds = ContactLocalBuilderEx.getRawContactIdList(mContext, contactIds, 1);
        // A failed query (null) counts as nothing to upload.
        int size = rawIds == null ? 0 : rawIds.size();
        if (size == 0) {
            return;
        }
        int startIndex = 0;
        int endIndex = LIST_SUB_SIZE;
        List<String> rawContactIds;
        // Batching trace: 250 ids give [0,100) and [100,200) in the loop, which stops when
        // endIndex reaches 300, then the tail [200,250). With exactly 100 ids the loop is skipped
        // and one call covers [0,100).
        while (endIndex < size) {
            rawContactIds = rawIds.subList(startIndex, endIndex);
            queryAndUpdateContacts(mContext, rawContactIds);
            startIndex = endIndex;
            endIndex += LIST_SUB_SIZE;
        }
        rawContactIds = rawIds.subList(startIndex, size);
        queryAndUpdateContacts(mContext, rawContactIds);
    }

    private void queryAndUpdateContacts(Context context, List<String> rawContactIds) {
        Map<String, RawContactBean> localBeans = new ConcurrentHashMap<>(16);
        String[] rids = rawContactIds.toArray(new String[rawContactIds.size()]);
        ContactLocalBuilderEx.buildLocalContact(context, rids, localBeans, 1);
        // Puts the built contacts back in the order of rids; ids the builder did not return are
        // dropped.
        List<Bean> beans = sortBeanListById(localBeans, rids);

        int size = 0;
        for (Bean bean : beans) {
            // The stored value is read before writing, so an unchanged contact causes no store
            // write.
            String ddsData = KvManagerSingleton.getInstance().getData(PREFIX + bean.getId());
            if (bean instanceof RawContactBean) {
                String vcard = ContactVcardBuilder.buildVcard((RawContactBean) bean);
                // The UID line is cut out before comparing and storing, e.g.
                // "BEGIN:VCARD\r\nUID:x\r\nFN:A\r\n" becomes "BEGIN:VCARD\r\nFN:A\r\n".
                // Pattern.quote makes the line match literally, and replaceFirst removes only its
                // first occurrence. A vCard with no UID line, or no line break after it, is not
                // uploaded.
                int beginPos = vcard.indexOf("UID:");
                int endPos = vcard.indexOf("\r\n", beginPos);
                if (beginPos != -1 && endPos != -1) {
                    String subVcard = vcard.substring(beginPos, endPos + "\r\n".length());
                    String ignoreUidVcard = vcard.replaceFirst(Pattern.quote(subVcard), "");
                    if (!TextUtils.isEmpty(ddsData) && ddsData.equals(ignoreUidVcard)) {
                        continue;
                    }
                    // size counts written contacts and is used only for the log line below.
                    size = size
                            + (insertDataToDds(PREFIX + bean.getId(), ignoreUidVcard) ? 1 : 0);
                }
            }
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "update size : " + size);
        }
    }

    /**
     * Returns the KV store version of each contact that differs from the local one, with the local
     * id and uid set on it. idToUid maps raw contact id to SYNC1 value.
     */
    private List<RawContactBean> queryAndUpdateContacts(Context context, List<String> rawContactIds,
                                                        Map<String, String> idToUid) {
        // Keys of localBeans are raw contact ids, which is what makes the idToUid lookup below
        // work.
        Map<String, RawContactBean> localBeans = new ConcurrentHashMap<>(16);
        ContactLocalBuilderEx.buildLocalContact(context, rawContactIds.toArray(new String[0]),
                localBeans, 1);

        List<RawContactBean> contactBeans = new ArrayList<>();
        for (Map.Entry<String, RawContactBean> entry : localBeans.entrySet()) {
            RawContactBean queryBean = entry.getValue();

            String uid = idToUid.get(entry.getKey());
            // On this path the store key is the SYNC1 uid itself, not PREFIX plus an id.
            String ddsData = KvManagerSingleton.getInstance().getData(uid);
            if (TextUtils.isEmpty(ddsData)) {
                HwLog.i(TAG, "queryAndUpdateContacts# dds data is empty, uid: " + uid);
                continue;
            }

            RawContactBean ddsBean = ContactVcardParser.parseVcard(ddsData);
            // compare returning true means the two versions match, so only changed contacts are
            // kept; a missing local bean or an unparsable stored vCard is skipped as well.
            if (queryBean == null || ddsBean == null || queryBean.compare(ddsBean)) {
                HwLog.i(TAG, "queryAndUpdateContacts# contacts not change, uid: " + uid);
                continue;
            }
            // The local id makes the later update target the existing raw contact.
            ddsBean.setId(queryBean.getId());
            ddsBean.setUid(uid);
            contactBeans.add(ddsBean);
        }
        return contactBeans;
    }

    /**
     * parse Dds contact data to local
     */
    public void parseDdsContactsDataToLocal(List<Entry> entries) {
        // entries is taken as the full set of store contacts: every local SYNC1 value absent from
        // its keys is deleted. An empty list therefore puts every local SYNC1 value on the delete
        // list.
        if (entries == null) {
            return;
        }
        List<String> localUids = new ArrayList<>();
        Map<String, String> idToUid = new HashMap<>();
        Map<String, String> uidToId = new HashMap<>();
        // One query over all raw contacts fills the uid list and both lookup maps used below.
        prepareOldContactInfos(localUids, idToUid, uidToId);

        List<RawContactBean> insertList = new ArrayList<>();
        List<String> knownRawContactIds = new ArrayList<>();
        for (Entry entry : entries) {
            String uid = entry.getKey();
            String vcard = entry.getValue().getString();
            RawContactBean parsedBean = ContactVcardParser.parseVcard(vcard);
            if (parsedBean == null) {
                continue;
            }

            // Unknown uids become inserts carrying that uid; known ones only queue their raw id
            // for a later comparison. An entry whose vCard fails to parse is skipped here, but its
            // key still counts as present in handleDeleteContacts.
            if (!uidToId.containsKey(uid)) {
                parsedBean.setUid(uid);
                insertList.add(parsedBean);
            } else {
                knownRawContactIds.add(uidToId.get(uid));
            }
        }

        List<RawContactBean> updateList = handleUpdateContacts(knownRawContactIds, idToUid);

        List<String> deleteList = handleDeleteContacts(entries, localUids);
        try {
            // Writes run in the order insert, update, delete. If one throws
            // SyncAplicationException, the later ones are skipped and only an error is logged.
            mDataHelper.setDeviceLocalSync(true);
            mDataHelper.insertRawContacts(insertList, false);
            mDataHelper.updateRawContact(updateList, null, false);
            mDataHelper.deleteRawContactsByUid(deleteList);
            HwLog.i(TAG, "parseDdsDataToLocal# insert contacts size : " + insertList.size());
            HwLog.i(TAG, "parseDdsDataToLocal# update contacts size : " + updateList.size());
            HwLog.i(TAG, "parseDdsDataToLocal# delete contacts size : " + deleteList.size());
        } catch (SyncAplicationException ex) {
            HwLog.e(TAG, "parseDdsContactsDataToLocal error for operate db fail.");
        }
    }

    private void prepareOldContactInfos(List<String> localUids,
                                        Map<String, String> idToUid, Map<String, String> uidToId) {
        String[] rawQueryColumns = {ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SYNC1};
        // try-with-resources closes the cursor, and a null cursor leaves all three collections
        // empty. An SQLException keeps whatever rows were read before it.
        try (Cursor cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                rawQueryColumns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is _ID and column 1 is SYNC1, as listed in rawQueryColumns. For a
                // repeated SYNC1, uidToId keeps the last id.
                String id = cursor.getString(0);
                String sync1 = cursor.getString(1);
                // A row whose SYNC1 is NULL adds a null uid, since Cursor.getString returns null
                // for a NULL column.
                localUids.add(sync1);
                idToUid.put(id, sync1);
                uidToId.put(sync1, id);
            }
        } catch (SQLException ex) {
            HwLog.e(TAG, "prepareOldContactInfos# fail.");
        }
    }

    private List<RawContactBean> handleUpdateContacts(List<String> rawContactIds,
                                                      Map<String, String> idToUid) {
        List<RawContactBean> updateList = new ArrayList<>();
        int size = rawContactIds.size();
        if (size == 0) {
            return updateList;
        }

        int startIndex = 0;
        int endIndex = LIST_SUB_SIZE;
        List<String> rawContactIdList;
        // Same 100-id batching as queryUpdateData; each batch contributes only the contacts whose
        // stored version differs from the local one.
        while (endIndex < size) {
            rawContactIdList = rawContactIds.subList(startIndex, endIndex);
            updateList.addAll(queryAndUpdateContacts(mContext, rawContactIdList, idToUid));
            startIndex = endIndex;
            endIndex += LIST_SUB_SIZE;
        }
        rawContactIdList = rawContactIds.subList(startIndex, size);
        updateList.addAll(queryAndUpdateContacts(mContext, rawContactIdList, idToUid));
        return updateList;
    }

    private List<String> handleDeleteContacts(List<Entry> entries, List<String> localUids) {
        List<String> entryKeys = new ArrayList<>();
        for (Entry entry : entries) {
            entryKeys.add(entry.getKey());
        }
        List<String> deleteIds = new ArrayList<>();
        // Local uids that match no entry key are returned for deletion; matching is exact string
        // equality.
        for (String uid : localUids) {
            if (entryKeys.contains(uid)) {
                continue;
            }
            deleteIds.add(uid);
        }
        return deleteIds;
    }

    @Override
    public void startSyncDataToDds() {
        HwLog.i(TAG, "start sync data to dds.");
        if (!SwitchStatusUtils.getSyncStatus(mContext)) {
            HwLog.i(TAG, "SwitchStatus is false,not sync.");
            return;
        }
        queryUpdateData();
        // Deletion follows the upload; the ids come from ContactLocalBuilderEx.buildDeleteContact
        // and are sent with the type name "contact".
        deleteDataFromDds(ContactLocalBuilderEx.buildDeleteContact(mContext));
        // The sync time is recorded after both steps, through SyncHelper rather than in
        // preferences written by this class.
        SyncHelper.setDdsSyncLastTime(mContext, System.currentTimeMillis());
    }

    boolean insertDataToDds(String key, String value) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "insertDataToDds, key: " + key);
        }
        KvManagerSingleton.getInstance().insertData(key, value);
        return true;
    }

    boolean deleteDataFromDds(List<String> ids) {
        KvManagerSingleton.getInstance().deleteData("contact", ids);
        return false;
    }

    @Override
    public boolean insertDataToLocal(List<Entry> entries) {
        if (entries == null || entries.size() == 0) {
            return false;
        }
        List<RawContactBean> contactBeans = new ArrayList<>();
        try {
            for (Entry entry : entries) {
                // The key minus PREFIX is the local id, e.g. "Contacts_42" gives "42".
                String contactId = entry.getKey().substring(PREFIX.length());
                String value = entry.getValue().getString();
                // ACTION_INSERT marks an entry that carries no vCard, so the content is fetched
                // from the store under the same key.
                if (value.equals(ACTION_INSERT)) {
                    value = KvManagerSingleton.getInstance().getData(entry.getKey());
                }
                // An empty value returns false before insertRawContacts runs, so no contact from
                // the batch is inserted.
                if (value.equals("")) {
                    return false;
                }
                RawContactBean parsedBean = ContactVcardParser.parseVcard(value);
                if (parsedBean != null) {
                    parsedBean.setId(contactId);
                    // The local uid is the whole key, e.g. "Contacts_42", which
                    // deleteDataFromLocal later matches against.
                    parsedBean.setUid(entry.getKey());
                    contactBeans.add(parsedBean);
                }
            }

            mDataHelper.insertRawContacts(contactBeans, false);
            HwLog.i(TAG, "insert contacts size : " + contactBeans.size());
        } catch (KvStoreException | SyncAplicationException ex) {
            HwLog.e(TAG, "KvStoreException error or insert contacts error");
            return false;
        }

        return true;
    }

    @Override
    public boolean updateDataToLocal(List<Entry> entries) {
        if (entries == null || entries.size() == 0) {
            return false;
        }
        List<RawContactBean> contactBeans = new ArrayList<>();
        try {
            for (Entry entry : entries) {
                String value = entry.getValue().getString();
                String contactId = entry.getKey().substring(PREFIX.length());
                if (value.equals(ACTION_UPDATE)) {
                    value = KvManagerSingleton.getInstance().getData(entry.getKey());
                }
                // As in insertDataToLocal, one empty value abandons the whole batch before
                // updateRawContact runs.
                if (value.equals("")) {
                    return false;
                }
                RawContactBean parsedBean = ContactVcardParser.parseVcard(value);
                if (parsedBean != null) {
                    parsedBean.setId(contactId);
                    parsedBean.setUid(entry.getKey());
                    contactBeans.add(parsedBean);
                }
            }

            mDataHelper.updateRawContact(contactBeans, null, false);
        } catch (KvStoreException | SyncAplicationException ex) {
            HwLog.e(TAG, "KvStoreException or update contacts error");
            return false;
        }

        return true;
    }

    @Override
    public boolean deleteDataFromLocal(List<Entry> entries) {
        if (entries == null || entries.size() == 0) {
            return false;
        }
        List<String> uids = new ArrayList<>();
        // Keys are passed unchanged as uids, matching the full keys stored by insertDataToLocal
        // and updateDataToLocal.
        for (Entry entry : entries) {
            uids.add(entry.getKey());
        }
        mDataHelper.deleteRawContactsByUid(uids);
        return true;
    }

    private List<Bean> sortBeanListById(Map<String, RawContactBean> sourceMap,
                                        String[] idsOrder) {
        if (sourceMap == null || sourceMap.size() == 0) {
            return new ArrayList<>(0);
        }
        // Without an order, beans follow the map's iteration order; with one, they follow idsOrder
        // and ids missing from the map are skipped.
        boolean needSort = !(idsOrder == null || idsOrder.length == 0);
        List<Bean> dest = new ArrayList<>(10);
        if (!needSort) {
            for (Map.Entry<String, RawContactBean> entry : sourceMap.entrySet()) {
                dest.add(entry.getValue());
            }
            return dest;
        }
        for (String id : idsOrder) {
            Bean bean = sourceMap.get(id);
            if (bean == null) {
                continue;
            }
            dest.add(bean);
        }
        return dest;
    }
}

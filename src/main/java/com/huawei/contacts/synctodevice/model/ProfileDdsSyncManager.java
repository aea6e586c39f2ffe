/*
 * Copies the device's profile contacts between the local contacts database and a distributed
 * key-value store, in both directions. Going out, startSyncDataToDds builds the local raw
 * contacts, turns each into a vCard, wraps each vCard in a one-key JSON object and writes the JSON
 * array as text under the key "Profile_". Coming in, the insert and update handlers take each
 * entry's value, or fetch it from the store when the value is only an action marker, and parse it
 * back into raw contacts. They then replace the local profile with the parsed contacts, and the
 * delete handler clears it. mContext and mDataHelper are inherited state shared by these paths.
 */
package com.huawei.contacts.synctodevice.model;

import android.content.Context;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.rawcontact.ContactLocalBuilderEx;
import com.huawei.contacts.sync.rawcontact.ContactVcardBuilder;
import com.huawei.contacts.sync.rawcontact.ContactVcardParser;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.utils.Bean;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.syncbywatchkit.utils.SwitchStatusUtils;
import com.huawei.contacts.synctodevice.KvManagerSingleton;
import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.KvStoreException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDdsSyncManager extends DdsDataSyncManager {
    public ProfileDdsSyncManager(Context context) {
        super(context);
    }

    @Override
    public void startSyncDataToDds() {
        HwLog.i("ContactsDdsSyncManager", "start sync data to dds.");
        if (!SwitchStatusUtils.getSyncStatus(mContext)) {
            HwLog.i("ContactsDdsSyncManager", "SwitchStatus is false,not sync.");
            return;
        }
        JSONArray profileDataArray = new JSONArray();
        queryAndUpdateProfile(mContext, profileDataArray);
        // String.valueOf on a JSONArray gives its compact JSON text, for example
        // [{"local":"BEGIN:VCARD..."}] for one local contact.
        insertDataToDds("Profile_", String.valueOf(profileDataArray));
    }

    /**
     * Fills the caller's array in place, one element per bean. A JSONException from put ends the
     * loop and is only logged, so the array keeps the elements added up to that point.
     */
    private static void queryAndUpdateProfile(Context context, JSONArray profileDataArray) {
        ConcurrentHashMap<String, RawContactBean> rawContactBeanHashMap = new ConcurrentHashMap<>(16);
        // buildLocalContact fills the map passed in; the null and 2 arguments are passed through
        // as shown.
        ContactLocalBuilderEx.buildLocalContact(context, null, rawContactBeanHashMap, 2);
        // With null ids every bean in the map is taken, in the map's iteration order, so the
        // output order is not sorted by id.
        List<Bean> beanList = sortBeanListById(rawContactBeanHashMap, null);
        try {
            for (Bean curBean : beanList) {
                if (!(curBean instanceof RawContactBean)) {
                    return;
                }
                JSONObject profileData = new JSONObject();
                String vcardStr = ContactVcardBuilder.buildVcard((RawContactBean) curBean);
                // Only the account type picks the JSON key: HiCall-type accounts go under "hicall"
                // and all others under "local". The reading side parses the value under any key.
                if (ContactAccountConfig.isHiCallAccountTypeEquals(((RawContactBean) curBean).getAccountType())) {
                    profileData.put("hicall", vcardStr);
                } else {
                    profileData.put("local", vcardStr);
                }
                profileDataArray.put(profileData);
            }
        } catch (JSONException exp) {
            HwLog.e("ContactsDdsSyncManager", "IllegalStateException");
        }
    }

    /**
     * Always returns true, whatever the store call does.
     */
    boolean insertDataToDds(String key, String value) {
        KvManagerSingleton.getInstance().insertData(key, value);
        return true;
    }

    @Override
    public boolean insertDataToLocal(List<Entry> entryList) {
        if (entryList == null || entryList.size() == 0) {
            return false;
        }
        ArrayList<RawContactBean> rawContactBeans = new ArrayList<RawContactBean>(10);
        try {
            for (Entry entry : entryList) {
                String key = entry.getKey();
                String value = entry.getValue().getString();
                if (value.equals("ACTION_INSERT")) {
                    value = KvManagerSingleton.getInstance().getData(key);
                }
                if (value.equals("")) {
                    continue;
                }
                // Text that is not a JSON array throws JSONException, which ends the whole batch
                // and returns false.
                JSONArray profileArray = new JSONArray(value);
                parseProfileDataFromDds(profileArray, rawContactBeans, key);
                // Deleting every profile raw contact before inserting makes the result a
                // replacement of the local profile, not a merge; the inserts run with the
                // sync-profile flag set so the helper writes them as profile data.
                mDataHelper.deleteAllProfileRawContacts();
                mDataHelper.setSyncProfile(true);
                mDataHelper.insertRawContacts(rawContactBeans, false);
                mDataHelper.setSyncProfile(false);
            }
        } catch (KvStoreException | JSONException | SyncAplicationException rsException) {
            HwLog.e("ContactsDdsSyncManager", "insert profile to local error");
            return false;
        } finally {
            // Clears the flag on every exit, including an exception thrown between setting and
            // clearing it, so later writes are not treated as profile writes.
            mDataHelper.setSyncProfile(false);
        }
        // Returns false for a null or empty list and when a store, JSON or sync error was logged.
        return true;
    }

    @Override
    public boolean updateDataToLocal(List<Entry> entryList) {
        if (entryList == null || entryList.size() == 0) {
            return false;
        }
        ArrayList<RawContactBean> rawContactBeans = new ArrayList<RawContactBean>(10);
        try {
            for (Entry entry : entryList) {
                String key = entry.getKey();
                String value = entry.getValue().getString();
                if (value.equals("ACTION_UPDATE")) {
                    value = KvManagerSingleton.getInstance().getData(key);
                }
                if (value.equals("")) {
                    continue;
                }
                JSONArray profileArray = new JSONArray(value);
                parseProfileDataFromDds(profileArray, rawContactBeans, key);
                mDataHelper.deleteAllProfileRawContacts();
                mDataHelper.setSyncProfile(true);
                mDataHelper.insertRawContacts(rawContactBeans, false);
                mDataHelper.setSyncProfile(false);
            }
        } catch (KvStoreException | JSONException | SyncAplicationException rsException) {
            HwLog.e("ContactsDdsSyncManager", "update profile to local error");
            return false;
        } finally {
            mDataHelper.setSyncProfile(false);
        }
        return true;
    }

    @Override
    public boolean deleteDataFromLocal(List<Entry> entryList) {
        if (entryList == null || entryList.size() == 0) {
            return false;
        }
        mDataHelper.deleteAllProfileRawContacts();
        return true;
    }

    /**
     * A null or empty map gives an empty list, and null or empty ids take every value. Otherwise,
     * for example, ids {"a","x"} over a map holding only "a" gives [a], because missing ids are
     * skipped.
     */
    private static List<Bean> sortBeanListById(Map<String, RawContactBean> beans, String[] ids) {
        if (beans == null || beans.size() == 0) {
            return new ArrayList<>(0);
        }
        boolean isTraverseAll = ids == null || ids.length == 0;
        List<Bean> beanList = new ArrayList<>(10);
        if (isTraverseAll) {
            for (Map.Entry<String, RawContactBean> idChild : beans.entrySet()) {
                beanList.add(idChild.getValue());
            }
        } else {
            for (String childId : ids) {
                Bean child = beans.get(childId);
                if (child != null) {
                    beanList.add(child);
                }
            }
        }
        return beanList;
    }

    /**
     * Each key of each object yields one parsed bean, so {"local":v1,"hicall":v2} adds two. An
     * element that is not a JSON object is logged and skipped, and the later elements are still
     * parsed.
     */
    private static void parseProfileDataFromDds(JSONArray profileArray, List<RawContactBean> rawContactBeans, String
            key) {
        for (int count = 0; count < profileArray.length(); count++) {
            try {
                JSONObject singleAccountObject = profileArray.getJSONObject(count);
                Iterator<String> accountTagInDds = singleAccountObject.keys();
                while (accountTagInDds.hasNext()) {
                    doWithValueOfProfile(singleAccountObject, accountTagInDds.next(), key, rawContactBeans);
                }
            } catch (JSONException exp) {
                HwLog.e("ContactsDdsSyncManager", "JsonException");
            }
        }
    }

    /**
     * A null object or an empty vCard string adds nothing; otherwise the parsed bean is appended
     * to the shared output list.
     */
    private static void doWithValueOfProfile(JSONObject singleAccountObject, String key, String deviceKey, List<RawContactBean> rawContactBeans) {
        try {
            String vcard = null;
            if (singleAccountObject != null) {
                vcard = singleAccountObject.getString(key);
            }
            if (StringUtil.isNullOrEmpty(vcard)) {
                return;
            }
            rawContactBeans.add(ContactVcardParser.parseVcard(vcard));
        } catch (JSONException exp) {
            HwLog.e("ContactsDdsSyncManager", "JsonException");
        }
    }
}

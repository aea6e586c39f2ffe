/*
 * Holds one contact group during sync: its local id, cloud uid and guid, name, version, dirty
 * flag, and lists of related raw contact uuids, guids and ids. Setters skip input that
 * StringUtil.isNullOrEmpty flags, so a value once set cannot be cleared through them. List setters
 * append one item and create their list on first use. sortMember pairs uuids with guids, removes
 * duplicate uuids and sorts them before insertion. compareTo, equals and hashCode treat two beans
 * as equal when their trimmed names and their sorted uuid and guid lists match, and several Bean
 * methods return fixed values.
 */
package com.huawei.contacts.sync.group;

import com.huawei.contacts.sync.utils.Bean;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * contact group
 */
public class GroupBean implements Comparable<GroupBean>, Bean {
    private String mUid;

    private String mGroupId;

    private String mGuid;
    /**
     * Starts as "" so that compareTo and hashCode can trim it even when no name was ever set,
     * since setGroupName never stores null.
     */
    private String mGroupName = "";
    private String mGroupIsReadOnly;
    private String mVersion;
    private boolean mIsEqualCompareBeanExist;
    /**
     * These lists stay null until their setter is first called, so their getters can return null.
     */
    private ArrayList<String> mRelateRawContactsUuids;
    private ArrayList<String> mRelateRawContactGuids;
    private ArrayList<String> mRelateRawContactIds;
    private String mDirty;

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        if (!StringUtil.isNullOrEmpty(groupId)) {
            mGroupId = groupId;
        }
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public void setGuid(String guid) {
        if (!StringUtil.isNullOrEmpty(guid)) {
            mGuid = guid;
        }
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        if (!StringUtil.isNullOrEmpty(groupName)) {
            mGroupName = groupName;
        }
    }

    public void setGroupIsReadOnly(String groupIsReadOnly) {
        if (!StringUtil.isNullOrEmpty(groupIsReadOnly)) {
            mGroupIsReadOnly = groupIsReadOnly;
        }
    }

    @Override
    public String getVersion() {
        return mVersion;
    }

    @Override
    public void setVersion(String version) {
        if (!StringUtil.isNullOrEmpty(version)) {
            mVersion = version;
        }
    }

    @Override
    public boolean isEqualCompareBeanExist() {
        return mIsEqualCompareBeanExist;
    }

    public void setEqualCompareBeanExist(boolean isEqualCompareBeanExist) {
        mIsEqualCompareBeanExist = isEqualCompareBeanExist;
    }

    public ArrayList<String> getRelateRawContactsUuids() {
        return mRelateRawContactsUuids;
    }

    /**
     * Any call creates the list, even one with empty input, so after that the getter returns an
     * empty list rather than null.
     */
    public void setRelateRawContactsUuid(String relateRawContactsUuid) {
        if (mRelateRawContactsUuids == null) {
            mRelateRawContactsUuids = new ArrayList<>(128);
        }
        if(!StringUtil.isNullOrEmpty(relateRawContactsUuid)) {
            mRelateRawContactsUuids.add(relateRawContactsUuid);
        }
    }

    public ArrayList<String> getRelateRawContactGuids() {
        return mRelateRawContactGuids;
    }

    public void setRelateRawContactGuid(String relateRawContactGuid) {
        if (mRelateRawContactGuids == null) {
            mRelateRawContactGuids = new ArrayList<>(128);
        }
        if (!StringUtil.isNullOrEmpty(relateRawContactGuid)) {
            mRelateRawContactGuids.add(relateRawContactGuid);
        }
    }

    public void setRawContactId(String relateRawContactId) {
        if (mRelateRawContactIds == null) {
            mRelateRawContactIds = new ArrayList<>(128);
        }
        if (!StringUtil.isNullOrEmpty(relateRawContactId)) {
            mRelateRawContactIds.add(relateRawContactId);
        }
    }

    /**
     * Because <sync1, sync2> is unique. If both have the same sync1 but different sync2, only one choice
     * is insert to db. So use this function to find the same sync1, and remove it.
     */
    public void sortMember() {
        // The lists are treated as parallel, uuid i paired with guid i. When either list is null,
        // empty or of a different size, nothing changes.
        if (mRelateRawContactsUuids == null || mRelateRawContactGuids == null) {
            return;
        }
        if (mRelateRawContactsUuids.isEmpty() ||
            mRelateRawContactsUuids.size() != mRelateRawContactGuids.size()) {
            return;
        }

        // The TreeMap orders the uuids, and a repeated uuid keeps its last guid. Uuids [b, a, b]
        // with guids [g1, g2, g3] become [a, b] and [g2, g3].
        TreeMap<String,String> sortMap = new TreeMap<>();
        int size = mRelateRawContactsUuids.size();
        for (int i = 0; i < size; i++) {
            if (sortMap.containsKey(mRelateRawContactsUuids.get(i))) {
                HwLog.w("GroupBean", "[sortMember] contains multi-sync1");
            }
            sortMap.put(mRelateRawContactsUuids.get(i), mRelateRawContactGuids.get(i));
        }
        // Both fields get new lists, so a list returned by a getter before this call no longer
        // reflects the bean.
        mRelateRawContactsUuids = new ArrayList<>(sortMap.keySet());
        // keySet and values iterate in the same key order, so the pairs stay aligned.
        mRelateRawContactGuids = new ArrayList<>(sortMap.values());
    }

    @Override
    public String getCombineName() {
        return mGroupName;
    }

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public void setUid(String uid) {
        if (!StringUtil.isNullOrEmpty(uid)) {
            mUid = uid;
        }
    }

    @Override
    public String getId() {
        return getGroupId();
    }

    @Override
    public String getDirty() {
        return mDirty;
    }

    public void setDirty(String dirty) {
        if (!StringUtil.isNullOrEmpty(dirty)) {
            mDirty = dirty;
        }
    }

    @Override
    public boolean isDirty() {
        // Only the exact string "1" counts as dirty, and an unset flag counts as clean.
        return "1".equals(mDirty);
    }

    @Override
    public void setId(String id) {
        setGroupId(id);
    }

    @Override
    public void setUnStructUid(String uid) {}

    @Override
    public String getUnStructUid() {
        return "";
    }

    @Override
    public int compareTo(GroupBean another) {
        int result = 0;

        String thisName = getCombineName();
        String anotherName = another.getCombineName();
        if (result == 0) {
            // Trimming makes names that differ only in surrounding whitespace compare equal, and
            // the member lists then decide the order.
            result = thisName.trim().compareTo(anotherName.trim());
        }

        if (result == 0) {
            // getArrayData sorts a copy, so the bean's uuids and guids keep their pairing.
            String thisUuid = getArrayData(getRelateRawContactsUuids());
            String anotherUuid = getArrayData(another.getRelateRawContactsUuids());
            result = thisUuid.trim().compareTo(anotherUuid.trim());
        }
        if (result == 0) {
            String thisGuid = getArrayData(getRelateRawContactGuids());
            String anotherGuid = getArrayData(another.getRelateRawContactGuids());
            result = thisGuid.trim().compareTo(anotherGuid.trim());
        }
        return result;
    }

    /**
     * The state and recycle methods below return fixed values and ignore their setters.
     */
    @Override
    public int getBeanState() {
        return 2;
    }

    @Override
    public boolean isRecycleState() {
        return false;
    }

    @Override
    public void setBeanState(int beanState) {

    }

    @Override
    public long getRecycleTime() {
        return 1;
    }

    @Override
    public void setRecycleTime(long recycleTime) {

    }

    @Override
    public boolean equals(Object object) {
        // Equality follows compareTo, so it includes both member lists as well as the name.
        return object instanceof GroupBean && compareTo((GroupBean) object) == 0;
    }

    @Override
    public int hashCode() {
        // Beans equal by compareTo have the same trimmed name.
        return getCombineName().trim().hashCode();
    }

    /**
     * A null or empty list gives "", which sorts before any non-empty concatenation. Otherwise a
     * sorted copy is joined with no separator, so [c, a] gives "ac".
     */
    private static String getArrayData(List<String> dataList) {
        StringBuilder sb = new StringBuilder();
        if (dataList == null || dataList.size() == 0) {
            return "";
        }
        dataList = new ArrayList<>(dataList);
        Collections.sort(dataList);
        for (String item :dataList) {
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Object.clone copies fields shallowly, so the member lists are shared between the copy and
     * the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

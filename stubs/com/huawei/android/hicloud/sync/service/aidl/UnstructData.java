/*
 * Stand-in for the cloud sync SDK's file entry: one file (photo or card) of a record, named within the
 * record's file set (unstruct_uuid).
 */
package com.huawei.android.hicloud.sync.service.aidl;

public class UnstructData {
    private String mId;
    private String mName;
    private String mUnstructUuid;
    private String mHash;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUnstruct_uuid() {
        return mUnstructUuid;
    }

    public void setUnstruct_uuid(String unstructUuid) {
        mUnstructUuid = unstructUuid;
    }

    public void setHash(String hash) {
        mHash = hash;
    }
}

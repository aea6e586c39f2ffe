/*
 * Stand-in for the cloud sync SDK's local id entry: a record the device holds, with its dirty flag.
 */
package com.huawei.android.hicloud.sync.service.aidl;

public class LocalId {
    private String mId;
    private int mDirty;
    private int mRecycleStatus;
    private int mHaveFile;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getDirty() {
        return mDirty;
    }

    public void setDirty(int dirty) {
        mDirty = dirty;
    }

    public void setRecycleStatus(int recycleStatus) {
        mRecycleStatus = recycleStatus;
    }

    public void setHaveFile(int haveFile) {
        mHaveFile = haveFile;
    }

    @Override
    public String toString() {
        return "LocalId{id=" + mId + ", dirty=" + mDirty + ", recycleStatus=" + mRecycleStatus
                + ", haveFile=" + mHaveFile + "}";
    }
}

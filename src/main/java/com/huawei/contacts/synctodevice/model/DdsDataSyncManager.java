package com.huawei.contacts.synctodevice.model;

import android.content.Context;

import com.huawei.contacts.sync.DataHelper;
import com.huawei.distributed.data.kvstore.common.Entry;

import java.util.List;

/**
 * Base for per-type sync between local data and the distributed KV store. Subclasses share
 * mContext and mDataHelper.
 */
public abstract class DdsDataSyncManager {
    DataHelper mDataHelper;

    Context mContext;

    /**
     * @param context context
     */
    public DdsDataSyncManager(Context context) {
        mDataHelper = new DataHelper(context);
        // Set once here, so every DataHelper write made through a subclass runs with device local
        // sync on.
        mDataHelper.setDeviceLocalSync(true);
        mContext = context;
    }

    /**
     * insert,update,delete data to dds  with different type.
     */
    public abstract void startSyncDataToDds();

    /**
     * insertDataToLocal from kv store
     *
     * @param entries entries
     * @return bool
     */
    public abstract boolean insertDataToLocal(List<Entry> entries);

    /**
     * update data to locak from kv store
     *
     * @param entries entries
     * @return bool
     */
    public abstract boolean updateDataToLocal(List<Entry> entries);

    /**
     * delete data to local from kv store
     *
     * @param entries entries
     * @return bool
     */
    public abstract boolean deleteDataFromLocal(List<Entry> entries);

}

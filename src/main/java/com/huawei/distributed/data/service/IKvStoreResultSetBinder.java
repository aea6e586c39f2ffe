package com.huawei.distributed.data.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.distributed.data.kvstore.common.EntryList;

/**
 * Binder contract of a result set that the service holds for a prefix read.
 */
public interface IKvStoreResultSetBinder extends IInterface {
    int getRowCount() throws RemoteException;

    /**
     * fills entryList with count entries from offset; the result is a KvStoreErrorCode number
     */
    int getEntries(EntryList entryList, int offset, int count) throws RemoteException;

    public abstract static class Stub extends Binder implements IKvStoreResultSetBinder {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public static final String DESCRIPTOR = "com.huawei.distributed.data.service.IKvStoreResultSetBinder";
}

/*
 * Client side of a result set held by the service. getRowCount returns the binder's count as it
 * comes, while getEntries hands the service an empty EntryList to fill and checks the returned
 * code through KvStoreException.mappingErrorCode before reading the list.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.RemoteException;

import com.huawei.distributed.data.service.IKvStoreResultSetBinder;
import com.huawei.distributed.data.utils.log.RSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each call to the result set binder of the service; a RemoteException becomes
 * IPC_ERROR and the returned status code decides success or failure.
 */
public class KvStoreResultSetImpl implements KvStoreResultSet {
    private static final String TAG = "KvStoreResultSetImpl";

    private IKvStoreResultSetBinder proxy;

    public KvStoreResultSetImpl(IKvStoreResultSetBinder proxy) {
        this.proxy = proxy;
    }

    public IKvStoreResultSetBinder getKvStoreResultSetProxy() {
        return proxy;
    }

    @Override
    public int getRowCount() throws KvStoreException {
        try {
            // Unlike getEntries, no status code is checked here; the count comes straight from the
            // binder.
            return proxy.getRowCount();
        } catch (RemoteException e) {
            RSLog.e(TAG, "getRowCount remote error " + e.getMessage());
            // The remote message goes only to the log; the thrown exception carries IPC_ERROR and
            // a fixed text.
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getRowCount remote error.");
        }
    }

    @Override
    public List<Entry> getEntries(int offset, int count) throws KvStoreException {
        try {
            EntryList entryList = new EntryList();
            int errorCode = proxy.getEntries(entryList, offset, count);
            // The code is checked before the list is read, so a failure is decided before any
            // entries are looked at.
            KvStoreException.mappingErrorCode(errorCode, "getEntries failed");
            List<Entry> entries = entryList.getEntries();
            // EntryList starts with a null list, so a service that fills nothing gives null; it
            // becomes an empty list and callers need no null check.
            return entries == null ? new ArrayList<>() : entries;
        } catch (RemoteException e) {
            RSLog.e(TAG, "getEntries remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getEntries remote error.");
        }
    }
}
